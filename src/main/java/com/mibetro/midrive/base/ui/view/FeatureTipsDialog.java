/*
 * Draws a full-screen overlay that leaves a rectangle open around a feature and places a tip
 * message next to it. A Builder collects the rectangle, a point inside it, the message, an
 * optional icon and two click listeners, and the constructor copies these into fields. onCreate
 * inflates the layout and calls layoutTips, which sizes a spacer and the pierced view from the
 * rectangle and shifts the message box left when the text is too wide. When a root click listener
 * is given, onTouchEvent routes touches through a GestureDetector so that a single tap calls it.
 * show then stretches the window to match the screen in both directions.
 */
package com.mibetro.midrive.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.widget.PiercedImageView;
import com.mibetro.midrive.base.util.CommonUtils;

public class FeatureTipsDialog extends Dialog {

    private Context context;

    private float pierceX;
    private float pierceY;
    private int pierceLeft;
    private int pierceTop;
    private int pierceRight;
    private int pierceBottom;
    private boolean tipBelow;
    private String tipMessage;
    @DrawableRes
    private Integer tipIconRes;
    private View.OnClickListener rootClickListener;
    private View.OnClickListener piercedClickListener;

    private PiercedImageView piercedView;

    private View messageContainer;

    private ImageView messageLeftBg;

    private TextView messageText;

    private ImageView tipIcon;

    private GestureDetector gestureDetector;

    /**
     * The builder must hold a non-null rect, since each of its four edges is read here. The
     * builder also receives a reference to this dialog.
     */
    public FeatureTipsDialog(@NonNull Context context, Builder builder) {
        super(context, R.style.FeatureTipsDialog);
        this.context = context;
        builder.setDialog(this);
        pierceX = builder.getPierceX();
        pierceY = builder.getPierceY();
        pierceLeft = builder.getRect().left;
        pierceTop = builder.getRect().top;
        pierceRight = builder.getRect().right;
        pierceBottom = builder.getRect().bottom;
        tipBelow = builder.isTipBelow();
        tipMessage = builder.getMessage();
        tipIconRes = builder.getIconRes();
        rootClickListener = builder.getRootClickListener();
        piercedClickListener = builder.getPiercedClickListener();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // With a root listener set, touches that reach the dialog go only to the detector, so the
        // default Dialog handling, such as cancel on an outside touch, is bypassed.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The no-title feature is requested before the content is set, as requestFeature requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setContentView(R.layout.feature_tips);
        layoutTips(getWindow());

    }

    private void layoutTips(Window window) {

        // Sizes given in dp are converted to pixels once: a 27dp side margin, 10dp of horizontal
        // message padding and a 33dp arrow width. At density 3 these are 81, 30 and 99 px.
        int windowWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        int rightMargin = (int) CommonUtils.dp2px(context.getResources(), 27);
        int messagePaddingH = (int) CommonUtils.dp2px(context.getResources(), 10);
        int arrowWidth = (int) CommonUtils.dp2px(context.getResources(), 33);

        View root = window.findViewById(R.id.root);
        View topMark = window.findViewById(R.id.top_mark);
        piercedView = (PiercedImageView) window.findViewById(R.id.pierced_view);
        messageContainer = window.findViewById(R.id.tip_message_container);
        messageLeftBg = (ImageView) window.findViewById(R.id.tip_message_left_bg);
        messageText = (TextView) window.findViewById(R.id.tip_message);
        tipIcon = (ImageView) window.findViewById(R.id.tip_icon);

        if (rootClickListener != null) {
            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // The tap is reported as a click on the root view, wherever the tap landed.
                    rootClickListener.onClick(root);
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }
            });
        }
        if (piercedClickListener != null) {
            piercedView.setOnClickListener(piercedClickListener);
        }

        ViewGroup.LayoutParams topMarkLayoutParams = topMark.getLayoutParams();
        // The spacer height is the rect's top minus the status bar height, so the rect's top is
        // read as counting from the top of the screen, status bar included.
        topMarkLayoutParams.height = pierceTop - CommonUtils.getStatusBarHeight(context);
        topMark.setLayoutParams(topMarkLayoutParams);

        RelativeLayout.LayoutParams piercedLayoutParams = (RelativeLayout.LayoutParams) piercedView.getLayoutParams();
        // The pierced view uses the rect's left edge as its margin and takes the rect's size, and
        // it receives the pierce point unchanged.
        piercedLayoutParams.leftMargin = pierceLeft;
        piercedLayoutParams.width = pierceRight - pierceLeft;
        piercedLayoutParams.height = pierceBottom - pierceTop;
        piercedView.setLayoutParams(piercedLayoutParams);
        piercedView.setPiercePoint(pierceX, pierceY);

        // The message is measured with a 14sp bold sans-serif paint, and that width decides below
        // how far left the message box must move. The message is required for this measurement.
        Paint paint = new Paint();
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_14sp));
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        float measureWidth = paint.measureText(tipMessage);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        // When tipBelow is false, the ABOVE rule is cleared (0 removes it) and the container is
        // placed under the pierced view, with the background drawable for that side.
        if (!tipBelow) {
            layoutParams.addRule(RelativeLayout.ABOVE, 0);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.pierced_view);
            messageLeftBg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_feature_tip_left_below));
        }
        // This is the room for the text between the rect's left edge and the right margin, less
        // the padding on both sides. Example: a 1080px window at density 3 with pierceLeft 600
        // gives 1080 - 600 - 81 - 60 = 339.
        int maxWidth = windowWidth - pierceLeft - rightMargin - messagePaddingH * 2;
        // If the text fits in that width, or the rect already lies within the side margin of the
        // left edge, the box stays aligned with the rect's left edge.
        if (measureWidth <= maxWidth || pierceLeft <= rightMargin) {
            layoutParams.leftMargin = pierceLeft;
            layoutParams.rightMargin = rightMargin;
        } else {
            // Text at least as wide as the window minus both margins (918px in the example) pins
            // the box to the left margin. For example, 950px of text gives leftMargin 81 and a
            // left background of 600 - 81 + 99 = 618px.
            if (measureWidth >= windowWidth - rightMargin * 2) {
                layoutParams.leftMargin = rightMargin;
                layoutParams.rightMargin = rightMargin;
                ViewGroup.LayoutParams leftBgLayoutParams = messageLeftBg.getLayoutParams();
                leftBgLayoutParams.width = pierceLeft - rightMargin + arrowWidth;
                messageLeftBg.setLayoutParams(leftBgLayoutParams);
            } else {
                // Otherwise the box moves left by the overflow. For example, 500px of text gives
                // diffWidth 161, leftMargin 439 and a left background of 161 + 99 = 260px. In both
                // shifted branches, leftMargin plus the background width equals pierceLeft +
                // arrowWidth.
                int diffWidth = (int) measureWidth - maxWidth;
                layoutParams.leftMargin = pierceLeft - diffWidth;
                layoutParams.rightMargin = rightMargin;
                ViewGroup.LayoutParams leftBgLayoutParams = messageLeftBg.getLayoutParams();
                leftBgLayoutParams.width = diffWidth + arrowWidth;
                messageLeftBg.setLayoutParams(leftBgLayoutParams);
            }
        }
        messageContainer.setLayoutParams(layoutParams);

        messageText.setText(tipMessage);

        // Without an icon resource, the icon keeps the visibility set in the layout.
        if (tipIconRes != null) {
            tipIcon.setVisibility(View.VISIBLE);
            tipIcon.setImageResource(tipIconRes);
        }
    }

    @Override
    public void show() {
        super.show();

        // After showing, the window is made match-parent in both directions, which the absolute
        // margins taken from the rect depend on.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    /**
     * Mutable holder for the dialog's settings, and its setters only store values without checking
     * them. The dialog field is filled in by the dialog's constructor, so getDialog returns null
     * until a dialog has been built from this builder, and the most recent one after that.
     */
    public static class Builder {
        private FeatureTipsDialog dialog;

        private Rect rect;
        private float pierceX;
        private float pierceY;
        private boolean tipBelow;
        private String message;
        @DrawableRes
        private Integer iconRes;

        private View.OnClickListener rootClickListener;
        private View.OnClickListener piercedClickListener;

        public void setDialog(FeatureTipsDialog dialog) {
            this.dialog = dialog;
        }

        public FeatureTipsDialog getDialog() {
            return dialog;
        }

        public Rect getRect() {
            return rect;
        }

        public void setRect(Rect rect) {
            this.rect = rect;
        }

        public float getPierceX() {
            return pierceX;
        }

        public void setPierceX(float pierceX) {
            this.pierceX = pierceX;
        }

        public float getPierceY() {
            return pierceY;
        }

        public void setPierceY(float pierceY) {
            this.pierceY = pierceY;
        }

        public boolean isTipBelow() {
            return tipBelow;
        }

        public void setTipBelow(boolean tipBelow) {
            this.tipBelow = tipBelow;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Integer getIconRes() {
            return iconRes;
        }

        public void setIconRes(Integer iconRes) {
            this.iconRes = iconRes;
        }

        public View.OnClickListener getRootClickListener() {
            return rootClickListener;
        }

        public void setRootClickListener(View.OnClickListener rootClickListener) {
            this.rootClickListener = rootClickListener;
        }

        public View.OnClickListener getPiercedClickListener() {
            return piercedClickListener;
        }

        public void setPiercedClickListener(View.OnClickListener piercedClickListener) {
            this.piercedClickListener = piercedClickListener;
        }
    }
}
