/*
 * Draws the bitmap named by the imageId styled attribute, stretched to fill the whole view. onDraw
 * does not call super, so an image set through ImageView's own setters is not shown. The resource
 * is decoded again on every draw.
 */
package prirefen.infinify;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewFiltered extends ImageView {
	Context context;
	int imageId;

	public ImageViewFiltered(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageFilteredStyle);
		this.imageId = typedArray.getInt(R.styleable.ImageFilteredStyle_imageId, 0);
		// The TypedArray is released only after imageId has been read from it.
		typedArray.recycle();
		this.context = context;
	}

	public ImageViewFiltered(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageFilteredStyle);
		this.imageId = typedArray.getInt(R.styleable.ImageFilteredStyle_imageId, 0);
		typedArray.recycle();
		this.context = context;
	}
	
	/**
	 * This constructor reads no attributes, so imageId stays 0 and nothing is drawn.
	 */
	public ImageViewFiltered(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), this.imageId);
		// A null source rectangle takes the whole bitmap, and the destination is the full view
		// size, so the image is scaled to fill without keeping its aspect ratio.
		if (bitmap != null) canvas.drawBitmap(bitmap, null, new RectF(0, 0, this.getWidth(), this.getHeight()), null);
	}
}
