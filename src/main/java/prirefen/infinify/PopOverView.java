/*
 * Draws the pop-over background for PopOverController. It first dims the whole view except the
 * sender button. It then fills one gradient shape made of a triangle pointing at the sender and
 * the content rectangle, and adds a black shadow outside that shape. All geometry is fixed in the
 * constructor; isArrowUp picks whether the arrow meets the sender's bottom or its top.
 */
package prirefen.infinify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

public class PopOverView extends View {
	ViewGroup backView;
	private XButton senderButton;
	private Rect contentRect;
	private int arrowLength;
	View innerView;
	private Paint paint;
	private Path path;
	private PaintFlagsDrawFilter paintFlagsDrawFilter;
	private Rect rect;
	private LinearGradient linearGradient;
	ViewGroup mainView;
	boolean isArrowUp;

	public PopOverView(Context context, ViewGroup backView,
			XButton senderButton, Rect contentRect, int arrowLength,
			ViewGroup mainView, boolean isArrowUp) {
		super(context);
		this.backView = backView;
		this.senderButton = senderButton;
		this.contentRect = contentRect;
		this.arrowLength = arrowLength;
		this.mainView = mainView;
		this.isArrowUp = isArrowUp;

		this.paint = new Paint();
		this.path = new Path();
		this.paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// Sender bounds shifted by mainView's left and top, matching contentRect's coordinates;
		// this area stays undimmed.
		this.rect = new Rect(this.mainView.getLeft() + this.senderButton.getLeft(),
				this.mainView.getTop() + this.senderButton.getTop(),
				this.mainView.getLeft() + this.senderButton.getRight(),
				this.mainView.getTop() + this.senderButton.getBottom());

		// Vertical gradient through the panel's horizontal middle, extending arrowLength beyond
		// the panel at both ends. It runs from light grey through dark blue-grey to near black and
		// is mirrored outside that span.
		this.linearGradient = new LinearGradient(contentRect.right / 2,
				contentRect.top - arrowLength, contentRect.right / 2,
				contentRect.bottom + arrowLength, new int[] { Color.rgb(180, 180, 180),
						Color.rgb(60, 60, 90), Color.rgb(30, 30, 50) }, null,
				Shader.TileMode.MIRROR);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.save();
		canvas.setDrawFilter(paintFlagsDrawFilter);
		// The DIFFERENCE clip leaves a hole over the sender, so the translucent black (alpha 120
		// of 255) dims everything else.
		canvas.clipRect(rect, Region.Op.DIFFERENCE);
		canvas.drawColor(Color.argb(120, 0, 0, 0));
		canvas.restore();

		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(Color.GRAY);
		int centralX = this.mainView.getLeft()
				+ (this.senderButton.getLeft() + this.senderButton.getRight())
				/ 2;

		if (this.isArrowUp == true) {
			int senderBottom = this.mainView.getTop()
					+ this.senderButton.getBottom();
			// Triangle with its tip on the sender's bottom and its base arrowLength lower, on the
			// panel's top edge. With arrowLength 20, centre 200 and bottom 300 the points are
			// (180,320), (200,300) and (220,320).
			path.moveTo(centralX - this.arrowLength, senderBottom
					+ this.arrowLength);
			path.lineTo(centralX, senderBottom);
			path.lineTo(centralX + this.arrowLength, senderBottom
					+ this.arrowLength);
			path.close();
		} else {
			// Here senderTop is already raised by arrowLength, so the base lies on the panel's
			// bottom edge and the tip on the sender's top.
			int senderTop = this.mainView.getTop() + this.senderButton.getTop()
					- this.arrowLength;
			path.moveTo(centralX - this.arrowLength, senderTop);
			path.lineTo(centralX, senderTop + this.arrowLength);
			path.lineTo(centralX + this.arrowLength, senderTop);
			path.close();
		}
		path.addRect(this.contentRect.left, this.contentRect.top,
				this.contentRect.right, this.contentRect.bottom, Path.Direction.CW);

		paint.setShader(linearGradient);
		canvas.drawPath(path, paint);
		paint.setShader(null);

		// With the path clipped out, this grey fill shows only as its shadow, offset and blurred
		// by arrowLength / 2, outside the gradient shape.
		paint.setShadowLayer(arrowLength / 2, arrowLength / 2,
				arrowLength / 2, Color.rgb(0, 0, 0));
		canvas.save();
		canvas.clipPath(this.path, Region.Op.DIFFERENCE);
		canvas.drawPath(this.path, paint);
		canvas.restore();
		paint.clearShadowLayer();
	}
}
