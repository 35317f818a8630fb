/*
 * Draws an ImageViewFiltered that has no image onto a 40 by 40 bitmap, with Robolectric's native
 * graphics so the pixels are real.
 */
package prirefen.infinify;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewFilteredTest {
	@Test
	public void withoutAnImageItDrawsNothing() {
		ImageViewFiltered view = new ImageViewFiltered(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 40, 40);
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// A new ARGB_8888 bitmap starts transparent, value 0, so 0 at the centre means nothing was
		// drawn there.
		assertEquals(0, bitmap.getPixel(20, 20));
	}
}
