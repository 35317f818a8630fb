/*
 * Supplies one ImageView per entry of mImageIds, decoding each resource bitmap at reduced size.
 * The array is empty, so getCount returns 0. Item sizes are static, so each new adapter's
 * constructor resets them for every instance.
 */
package prirefen.infinify;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
	private final Context mContext;
	private static int ITEM_WIDTH = 102;
	private static int ITEM_HEIGHT = 66;

	public static final Integer[] mImageIds = {
	};

	public ImageAdapter(Context c, int element_width) {
		mContext = c;
		// Integer arithmetic truncates: element_width 700 gives width 300, and height 300 * 88 /
		// 136 = 194.
		ITEM_WIDTH = element_width * 3 / 7;
		ITEM_HEIGHT = ITEM_WIDTH * 88 / 136;
	}
	
	
	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The sizes are already ints, so adding 0.5f and casting back leaves them unchanged.
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					(int) (ITEM_WIDTH + 0.5f), (int) (ITEM_HEIGHT + 0.5f)));
		} else {
			imageView = (ImageView) convertView;
		}
		
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The image decodes at roughly a tenth of its width and height; the decoder may round this
		// down to a power of two, 8. The bitmap is decoded again on every getView call, even for a
		// recycled view.
		options.inSampleSize = 10;
		imageView.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), mImageIds[position], options));

		return imageView;
	}
}
