/*
 * A custom button that inflates its own layout, highlights an inner back layout while pressed, and
 * acts on release according to its type. Depending on the type, it cycles through background
 * images, sends messages or sound requests to a delegate shared by every instance, opens a
 * pop-over, or updates a parent button and that parent's group of child buttons. Child buttons
 * reach their parent through parentButton and the parent's buttonGroup, so both must be wired
 * before a child is released.
 */
package prirefen.infinify;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class XButton extends RelativeLayout{
    /**
     * value is an index into imageGroup; buttonIndex is the number a small child button writes
     * into its parent's value when released.
     */
    int value = 0, buttonIndex = 0;
	ArrayList<Integer> imageGroup, buttonGroupImages;
	ArrayList<Integer> messageGroup;
	ArrayList<XButton> buttonGroup;
	
	PopOverController popOverController;
	
	Context context;
	/**
	 * Static, so one delegate serves every XButton; each call into it is skipped while it is null.
	 */
	static XButtonDelegate delegate;
	/**
	 * messageId is the message the delegate reads in sendMessage; an adjust button sets it to
	 * firstMessageId on press and secondMessageId on release.
	 */
	int messageId, firstMessageId, secondMessageId;
	int xButtonType = Const.XButtonTypeNormal;
	/**
	 * Set on press and cleared on release or on leaving, so a press that already ended sends
	 * nothing more.
	 */
	boolean isDown = false;
	
    Rect rectInScreenView;
	
	Drawable drawable;
	XButton parentButton;
	XButtonOnClickListener xButtonOnClickListener;

	public XButton(Context context) {
		super(context);
		init(context);
	}

	public XButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.XButtonStyle);
        // Index 0 is the first attribute of the XButtonStyle styleable; init applies it as the
        // background and then drops the reference.
        drawable = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        init(context);
	}
	
	public void setXButtonOnClickListener(XButtonOnClickListener xButtonOnClickListener) {
		this.xButtonOnClickListener = xButtonOnClickListener;
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.xbutton_layout, this, true);
		setBackgroundDrawable(drawable);
		drawable = null;
		
		// In the layout editor init stops here, so context and the lists stay null.
		if (isInEditMode()) {
			return;
		}
		
		this.context = context;
		
		findViewById(R.id.back_layout).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Leaving the bounds, or a cancel from the parent, ends the press; a type 5 button
				// still sends its release message.
				if (event.getX() < v.getLeft() || event.getX() > v.getRight() || 
						event.getY() < v.getTop() || event.getY() > v.getBottom()
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					findViewById(R.id.back_layout).setBackgroundResource(R.drawable.transparent_background);
					
					if (isDown && xButtonType == Const.XButtonTypeAdjust) {
						messageId = secondMessageId;
						if (delegate != null) {
							delegate.sendMessage(XButton.this);
						}
					}
											
					isDown = false;
					return true;
				}
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isDown = true;
					findViewById(R.id.back_layout).setBackgroundResource(R.drawable.button_click_color);
					if (delegate != null) {
						delegate.playSound();	
					}					
					
					if (xButtonType == Const.XButtonTypeAdjust) {
						messageId = firstMessageId;
						if (delegate != null) {
							delegate.sendMessage(XButton.this);
						}
					}
				}
				
				// A release after the press was ended does nothing.
				if (event.getAction() == MotionEvent.ACTION_UP && isDown) {
					isDown = false;
					findViewById(R.id.back_layout).setBackgroundResource(R.drawable.transparent_background);
					switch (xButtonType) {
					case Const.XButtonTypeNormal:
						changeValue();
						dispView();
						break;
						
					case Const.XButtonTypeSmall:
						if (delegate != null)
							delegate.sendMessage(XButton.this);
						// Resets every child in the parent's group, this one included, before
						// selecting this one; parentButton must be set or this throws.
						for (int i = 0; i < parentButton.buttonGroup.size(); i++) {
							parentButton.buttonGroup.get(i).setValueForState(0);
						}
						setValueForState(1);
						dispView();
						
						parentButton.setValueForState(buttonIndex);
						
						parentButton.popOverController.dismissPopOverView(true);
						break;
						
					case Const.XButtonTypeSlideOut:
					case Const.XButtonTypeAirPart:
						int retValue = 0;
						if (delegate != null) {
							retValue = delegate.popOverClick(XButton.this);	
						}
						// A nonzero return from the delegate keeps the pop-over closed.
						if (popOverController != null && retValue == 0) {
							popOverController.popOut(true);	
						}
						break;
						
					case Const.XButtonTypeAirPartSmall:
						if (delegate != null)
							delegate.sendMessage(XButton.this);
						
						changeValue();
						dispView();
						
						// The parent shows state 1 when at least one child in its group has value
						// 1, and state 0 otherwise.
						parentButton.setValueForState(0);
						for (int i = 0; i < parentButton.buttonGroup.size(); i++) {
							if (parentButton.buttonGroup.get(i).value == 1) {
								parentButton.setValueForState(1);
								break;
							}
						}
						
						break;
						
					case Const.XButtonTypeAdjust:
						messageId = secondMessageId;
						if (delegate != null)
							delegate.sendMessage(XButton.this);
						break;
						
					case Const.XButtonTypeCommand:
						if (delegate != null)
							delegate.sendMessage(XButton.this);
						
						changeValue();
						dispView();
						break;
						
					case Const.XButtonTypeClickable:
						// Needs a listener set through setXButtonOnClickListener.
						xButtonOnClickListener.onClick(XButton.this);
						break;
					}
				}
				
				return true;
			}
		});
		
		imageGroup = new ArrayList<Integer>();
		buttonGroupImages = new ArrayList<Integer>();
		buttonGroup = new ArrayList<XButton>();
		messageGroup = new ArrayList<Integer>();
	}
	
	public void setImageGroup(int... images) {
		for (int image : images) {
			imageGroup.add(image);
		}
	}
	
	public void removeImageGroup() {
		imageGroup.clear();
	}
	
	public void setButtonGroupImages(int... images) {
		for (int image : images) {
			buttonGroupImages.add(image);
		}
	}
	
	public void setMessageGroup(int... messageIds) {
		for (int messageId : messageIds) {
			messageGroup.add(messageId);
		}
	}
	
	private void changeValue() {
		// Wraps around the image list: with three images, value 2 becomes 0.
		if (imageGroup.size() > 0)
			value = (value + 1) % imageGroup.size();
	}
	
	public void setValueForState(int value) {
		// Caps at imageGroup.size(), not size minus one: with two images, 5 becomes 2, and
		// dispView then shows image 0.
		this.value = value > imageGroup.size() ? imageGroup.size() : value;
		dispView();
	}
	
	private void dispView() {
		if (imageGroup.size() < 1) {
			return;
		}
		
		// Value 0 and any index outside the list both show the first image.
		if (value > 0 && value < imageGroup.size()) {
			setBackgroundDrawable(context.getResources().getDrawable(imageGroup.get(value)));	
		} else {
			setBackgroundDrawable(context.getResources().getDrawable(imageGroup.get(0)));
		}
	}
	
	/**
	 * Sets the child at position value to state 1 and every other child to 0; for example, value 2
	 * selects the third child.
	 */
	public void updateSmallButton() {
		for (int i = 0; i < buttonGroup.size(); i++) {
			XButton xButton = buttonGroup.get(i);
			if (i == value) {
				xButton.setValueForState(1);
			} else {
				xButton.setValueForState(0);
			}
		}
	}
	
	/**
	 * Same as above, but uses the given index and leaves this button's own value unchanged.
	 */
	public void updateSmallButton(int value) {
		for (int i = 0; i < buttonGroup.size(); i++) {
			XButton xButton = buttonGroup.get(i);
			if (i == value) {
				xButton.setValueForState(1);
			} else {
				xButton.setValueForState(0);
			}
		}
	}
}
