/*
 * Shows a pop-over row of small buttons next to a sender XButton. On its first call, popOut builds
 * a full-frame RelativeLayout holding a PopOverView, which draws the arrow and panel, plus a black
 * horizontal LinearLayout of child XButtons. It then attaches that layout to popLayout and makes
 * popWindow visible. The panel goes below the sender when it fits in the visible frame and above
 * it otherwise. isShowing blocks a second popOut until dismissPopOverView or the fade-out listener
 * clears it, and a touch outside contentRect starts that dismiss.
 */
package prirefen.infinify;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PopOverController {
    /**
     * Multiplied by the screen's pixel height to give the density used for the dimension reads in
     * popOut; a 1000-pixel-high screen gives 2.04.
     */
    public static final double DMETRICS_VALUE = 0.00204;

    Context context;
    ViewGroup backView;
    RelativeLayout popWindow;
    ViewGroup popLayout;
    XButton senderButton;
    boolean isArrowUp;
    Rect contentRect;
    private RelativeLayout popOverViewGroup;
    PopOverView popOverView;
    AlphaAnimation popOutAnimation;
    AlphaAnimation dismissPopAnimation;

    ViewGroup mainView;
    LinearLayout innerView;


    ArrayList<XButton> buttonGroup;
    /**
     * Set when popOut starts and cleared by a dismiss; while it is true, popOut returns at once.
     */
    boolean isShowing = false;
    /**
     * Set when an outside touch starts a dismiss, so further touches don't start another one
     * before it is cleared.
     */
    boolean isShowingOff = false;
    /**
     * The controller that popped out most recently; dismissing does not clear it.
     */
    static PopOverController currentPop;
    private final boolean bSupportAnimated;

    public PopOverController(Context context, ViewGroup backView, XButton senderButton, Rect contentRect, RelativeLayout popWindow, ViewGroup popLayout, ViewGroup mainView) {
        bSupportAnimated = false;
        this.context = context;
        this.backView = backView;
        this.senderButton = senderButton;
        this.contentRect = contentRect;
        this.popWindow = popWindow;
        this.popLayout = popLayout;
        this.mainView = mainView;

        popOutAnimation = new AlphaAnimation(0, 1);
        popOutAnimation.setDuration(300);
        popOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs when the fade-in ends; popOut has already made the group visible before
                // starting the animation.
                PopOverController.this.popOverViewGroup.setVisibility(View.VISIBLE);
            }
        });

        dismissPopAnimation = new AlphaAnimation(1, 0);
        dismissPopAnimation.setDuration(300);
        dismissPopAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of the fade-out this does the same state reset and removal as
                // dismissPopOverView.
                PopOverController.this.isShowing = false;
                PopOverController.this.isShowingOff = false;
                PopOverController.this.popOverViewGroup.setVisibility(View.INVISIBLE);
                PopOverController.this.popLayout.removeView(PopOverController.this.popOverViewGroup);
                PopOverController.this.popWindow.setVisibility(View.INVISIBLE);

            }
        });

    }

    public void popOut(final boolean animated) {
        if (isShowing) {
            return;
        }
        isShowing = true;
        currentPop = this;
        popWindow.setVisibility(View.VISIBLE);

        // The view tree is built once per controller. Later calls reattach the same group, so the
        // placement, layout and contentRect computed here are kept even if the sender moves.
        if (popOverViewGroup == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Changed before the dimension reads below so that they are converted with this
            // height-based density.
            dm.density=(float)( DMETRICS_VALUE*dm.heightPixels);

            int smallButtonWidth = (int) context.getResources().getDimension(
                    R.dimen.smallButtonWidth);
            int smallButtonHeight = (int) context.getResources().getDimension(
                    R.dimen.smallButtonHeight);
            int smallButtonMargin = (int) context.getResources().getDimension(
                    R.dimen.smallButtonMargin);
            int arrowLength = (int) context.getResources().getDimension(
                    R.dimen.arrowLength);
            int boundSize = (int) context.getResources().getDimension(
                    R.dimen.boundSize);
            int innerViewBoundSize = (int) context.getResources().getDimension(
                    R.dimen.innerViewBoundSize);

            Window window = ((Activity) context).getWindow();
            Rect frame = new Rect();
            // Visible area of the window, used both to choose the placement and to size the
            // full-frame group.
            window.getDecorView().getWindowVisibleDisplayFrame(frame);

            this.popOverViewGroup = new RelativeLayout(context);

            /**
             * 判断弹出视图位于按钮的上方还是下方
             */
            if (this.mainView.getTop() + this.senderButton.getBottom()
                    + arrowLength + this.contentRect.height() + boundSize * 2 > frame
                    .height()) {
                // Reached when a panel below the sender would overrun the frame. With top 50,
                // sender bottom 300, arrow 20, height 200 and two bounds of 10, the sum is 590; a
                // frame of 560 sends the panel above the sender.
                this.isArrowUp = false;
            } else {
                this.isArrowUp = true;
            }

            // Rebuilds contentRect by adding mainView's top to the sender's offsets. The width
            // shrinks by boundSize on each side and the height is kept. The panel sits arrowLength
            // below the sender's bottom, or arrowLength above its top.
            if (isArrowUp) {
                this.contentRect = new Rect(boundSize, this.mainView.getTop()
                        + this.senderButton.getBottom() + arrowLength,
                        this.contentRect.right - boundSize, this.mainView.getTop()
                        + this.senderButton.getBottom() + arrowLength
                        + this.contentRect.height());
            } else {
                this.contentRect = new Rect(boundSize, this.mainView.getTop()
                        + this.senderButton.getTop() - arrowLength
                        - this.contentRect.height(), this.contentRect.right - boundSize,
                        this.mainView.getTop() + this.senderButton.getTop()
                                - arrowLength);
            }

            // Draws the dimmed backdrop, arrow and panel; it is added first so that innerView lies
            // on top of it.
            PopOverView pv = new PopOverView(context, this.popOverViewGroup,
                    this.senderButton, this.contentRect, arrowLength, this.mainView,
                    this.isArrowUp);
            this.popOverViewGroup.addView(pv);

            // innerView sits inside contentRect, inset by innerViewBoundSize on every side.
            RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(
                    this.contentRect.width() - 2 * innerViewBoundSize,
                    this.contentRect.height() - 2 * innerViewBoundSize);

            this.innerView = new LinearLayout(context);
            this.innerView.setGravity(Gravity.CENTER_VERTICAL);
            ip.leftMargin = this.contentRect.left + innerViewBoundSize;
            ip.topMargin = this.contentRect.top + innerViewBoundSize;
            this.innerView.setLayoutParams(ip);
            this.innerView.setBackgroundColor(Color.BLACK);
            innerView.setOrientation(LinearLayout.HORIZONTAL);

            // Horizontal centre of the sender; the button row is centred on it.
            int centralX = this.mainView.getLeft()
                    + (this.senderButton.getLeft() + this.senderButton.getRight()) / 2;
            int total_width;
            // buttonGroupImages holds two images per small button, so there are size/2 buttons.
            // With 6 images, 60-px buttons and 10-px margins the width is 3 × 70 − 10 = 200.
            total_width = this.senderButton.buttonGroupImages.size()
                    / 2
                    * (smallButtonWidth + smallButtonMargin)
                    - smallButtonMargin;

            int beginX = centralX - total_width / 2;
            // Shifts the row left by however far its end passes the panel width plus boundSize.
            if (beginX + smallButtonMargin + total_width > this.contentRect.width()
                    + boundSize) {
                beginX -= (beginX + smallButtonMargin + total_width)
                        - this.contentRect.width() - boundSize;
            }
            // Then shifts the row right so it starts at least one margin past innerView's left
            // edge. This check runs last, so it wins if both apply. With centralX 100 and width
            // 200, beginX is 0; with left 10, margin 10 and inset 5 it becomes 25.
            if (beginX < this.contentRect.left + smallButtonMargin
                    + innerViewBoundSize) {
                beginX += this.contentRect.left + smallButtonMargin
                        + innerViewBoundSize - beginX;
            }

            // Children are made only while the sender's buttonGroup is empty, and they are kept in
            // it for later pop-outs. The list must already exist, since new buttons are added to
            // it.
            if (this.senderButton.buttonGroup != null
                    && this.senderButton.buttonGroup.size() > 0) {
            } else {
                // Walks the images in pairs: index is a button's first image, index + 1 its
                // second, and index / 2 its position and its messageGroup entry. The image count
                // must therefore be even, and messageGroup needs one entry per pair.
                for (int index = 0; index < this.senderButton.buttonGroupImages
                        .size(); index = index + 2) {
                    XButton newButton = new XButton(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            smallButtonWidth, smallButtonHeight);
                    // The first button's left margin turns beginX into an offset from innerView's
                    // left edge; later buttons are spaced by the margin alone.
                    if (index == 0)
                        lp.setMargins(beginX - (this.contentRect.left + innerViewBoundSize),
                                0, 0, 0);
                    else
                        lp.setMargins(smallButtonMargin, 0, 0, 0);
                    newButton.setLayoutParams(lp);
                    // Type-3 senders get type-4 children; a child is put in state 1 when the
                    // sender's value equals its position.
                    if (this.senderButton.xButtonType == Const.XButtonTypeAirPart) {
                        newButton.xButtonType = Const.XButtonTypeAirPartSmall;
                        if (this.senderButton.value == index / 2)
                            newButton.setValueForState(1);
                    } else {
                        newButton.xButtonType = Const.XButtonTypeSmall;
                    }
                    newButton.setBackgroundDrawable(context.getResources()
                            .getDrawable(this.senderButton.buttonGroupImages.get(index)));
                    newButton.imageGroup
                            .add(this.senderButton.buttonGroupImages.get(index));
                    newButton.imageGroup.add(this.senderButton.buttonGroupImages
                            .get(index + 1));
                    newButton.parentButton = this.senderButton;
                    newButton.messageId = this.senderButton.messageGroup
                            .get(index / 2);
                    newButton.buttonIndex = index / 2;
                    this.senderButton.buttonGroup.add(newButton);
                }
            }

            // Runs once per controller, since the group is built only once; each button gets
            // innerView as its parent.
            for (XButton button : this.senderButton.buttonGroup) {
                this.innerView.addView(button);
            }
            this.popOverViewGroup.addView(this.innerView);

            // A touch outside contentRect starts a dismiss while the pop-over is showing and not
            // already closing. Returning false leaves the event unconsumed.
            this.popOverViewGroup.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (PopOverController.this.isShowing && !PopOverController.this.isShowingOff) { //处于显示状态且没有关闭
                        if (!PopOverController.this.contentRect.contains((int) event
                                .getX(), (int) event.getY())) {
                            PopOverController.this.isShowingOff = true;
                            PopOverController.this.dismissPopOverView(true);
                        }
                    }
                    return false;
                }
            });

            // Covers the whole visible frame so that outside touches anywhere reach the listener.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(frame.width(), frame.height());
            this.popOverViewGroup.setLayoutParams(lp);
        }
        // Clears whatever popLayout holds before attaching this group, so it holds one pop-over at
        // a time.
        this.popLayout.removeAllViews();
        this.popLayout.addView(this.popOverViewGroup);
        this.popOverViewGroup.setVisibility(View.VISIBLE);
        if(animated){
            this.popOverViewGroup.startAnimation(popOutAnimation);
        }
    }

    /**
     * animated has no effect: the view is removed at once, and clearing isShowing lets popOut run
     * again; clearing isShowingOff lets an outside touch dismiss it again.
     */
    public void dismissPopOverView(boolean animated) {
        // Does nothing before the first popOut, since the group is made there.
        if (this.popOverViewGroup != null) {
            this.isShowing = false;
            this.isShowingOff = false;
            this.popLayout.removeView(this.popOverViewGroup);
            this.popWindow.setVisibility(View.INVISIBLE);
        }
    }

}
