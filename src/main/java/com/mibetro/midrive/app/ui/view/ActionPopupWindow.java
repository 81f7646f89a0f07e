/*
 * Builds a popup from a layout with two labelled options, marks one as selected from
 * originalChecked, and places it centred horizontally over an anchor with its bottom at the
 * anchor's top. A click on either option closes the popup. The listener is called only when the
 * chosen option differs from the one selected at construction.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mibetro.midrive.app.R;

/**
 * Popup above the quality button of the video controller: the high (compressed) quality and the
 * original quality, the current one selected. Choosing the other one tells the listener.
 */
public class ActionPopupWindow extends PopupWindow implements View.OnClickListener {

    private final boolean originalChecked;
    private final QualityPopupListener listener;

    public ActionPopupWindow(Context context, String highLabel, String originalLabel,
                             boolean originalChecked, QualityPopupListener listener) {
        super(context);
        this.originalChecked = originalChecked;
        this.listener = listener;

        View content = LayoutInflater.from(context).inflate(R.layout.popup_video_quality, null);
        TextView highView = (TextView) content.findViewById(R.id.quality_high);
        TextView originalView = (TextView) content.findViewById(R.id.quality_original);
        highView.setText(highLabel);
        originalView.setText(originalLabel);
        // Exactly one of the two views is selected, a state the layout can use to mark the current
        // choice.
        highView.setSelected(!originalChecked);
        originalView.setSelected(originalChecked);
        highView.setOnClickListener(this);
        originalView.setOnClickListener(this);

        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with outside touch lets a tap outside dismiss the popup; the background
        // drawable set below is what older platform versions need for that outside dismissal to
        // work.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the popup centred above the anchor.
     */
    public void showAt(View anchor) {
        View content = getContentView();
        // The content has not been laid out yet, so it is measured unconstrained to learn its size
        // before placing it.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centres horizontally: an anchor at x 100 with width 200 and a popup width of 120 gives
        // 100 + 80/2 = 140.
        int x = location[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = location[1] - content.getMeasuredHeight();
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    @Override
    public void onClick(View v) {
        // Any click not on the original view counts as choosing high quality.
        boolean original = v.getId() == R.id.quality_original;
        dismiss();
        // Picking the option that is already selected only closes the popup.
        if (original != originalChecked && listener != null) {
            listener.onOriginalQualityChanged(original);
        }
    }

    public interface QualityPopupListener {
        void onOriginalQualityChanged(boolean checked);
    }
}
