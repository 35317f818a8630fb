/*
 * Callback run when a clickable-type XButton is released.
 */
package prirefen.infinify;

import android.view.View;

public interface XButtonOnClickListener {
	public void onClick(View v);
}
