/*
 * Shows a shortcut row with a zone entry and a featured video entry, and can show a one-time guide
 * dialog that cuts out the zone area. The row is inflated and wired only when the type is empty or
 * "1". A caller must call enableZoneGuide before the view is attached; onAttachedToWindow then
 * posts the guide after 200 ms unless the saved preference says it was already shown. Showing the
 * dialog sets that preference, and dismissing it runs the ThrowingAction passed to the
 * constructor.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.ui.activity.WebViewActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneActivity;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.helpers.TouchClickDispatcher;
import com.mibetro.midrive.base.ui.helpers.TouchTarget;
import com.mibetro.midrive.base.ui.view.FeatureTipsDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;

public class HomeStreamAppShotcutView extends RelativeLayout implements View.OnClickListener, TouchTarget {
    public static final String TAG = "HomeStreamAppShotcutView";

    private FeatureTipsDialog guideDialog;

    private TouchClickDispatcher viewHelper;

    private View zoneKnockoutView;

    private boolean pendingGuide;

    private ThrowingAction listener;

    public String shotcutType;

    public HomeStreamAppShotcutView(Context context, String type, ThrowingAction listener) {
        super(context);
        viewHelper = new TouchClickDispatcher(context, this);
        this.shotcutType = type;
        this.listener = listener;
        // For any other type nothing is inflated, zoneKnockoutView stays null and no click targets
        // are registered.
        if (TextUtils.isEmpty(shotcutType) || "1".equals(shotcutType)) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.home_stream_video_share_shotcut_layout, this);
            viewHelper.setClickListener(R.id.zone, this);
            viewHelper.setClickListener(R.id.featured_video, this);
            zoneKnockoutView = view.findViewById(R.id.zone_knockout);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.zone) {
            CommonUtils.startActivity(getContext(), MyZoneActivity.class, null);
        } else if (v.getId() == R.id.featured_video) {
            AppConfigs configs = AppConfigLoader.getInstance(getContext()).getConfig();

            Bundle param = new Bundle();
            // Featured videos open the h5chosenfeedlist address from the loaded app configs in the
            // web view.
            param.putString("url", configs.appParamList.h5chosenfeedlist);
            CommonUtils.startActivity(getContext(), WebViewActivity.class, param);
        }
    }

    public void enableZoneGuide() {
        // Only marks the request; the guide is considered on the next attach, so calling this
        // while already attached has no effect until the view is detached and attached again.
        pendingGuide = true;
    }

    public boolean getMainZoneGuide() {
        // Reads the saved flag, false when it was never stored; it becomes true once the guide
        // dialog has been shown.
        return (boolean)PreferenceUtils.get(getContext(), "saved.main.zone.guide", false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!getMainZoneGuide() && pendingGuide) {
            // 20 dp converted to pixels, used as both the horizontal and the vertical pierce
            // value.
            float pierceX = CommonUtils.dp2px(getResources(), 20);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A view detached before the delay ends shows nothing; pendingGuide stays set,
                    // so the next attach posts the guide again.
                    if (!isAttachedToWindow()) {
                        return;
                    }
                    int[] outLocation = new int[2];
                    // Position is read inside the delayed task, after layout has had time to place
                    // the views.
                    zoneKnockoutView.getLocationInWindow(outLocation);
                    ViewGroup parent = (ViewGroup) getParent();
                    ViewGroup rootGroup = (ViewGroup) parent.getParent();

                    int left = outLocation[0];
                    // The window y is shifted up by the parent's top minus the root's top padding;
                    // for example window y 500, parent top 120 and root padding 20 give top 500 -
                    // 100 = 400.
                    int top = outLocation[1] - (parent.getTop() - rootGroup.getPaddingTop());
                    int right = left + zoneKnockoutView.getWidth();
                    int bottom = top + zoneKnockoutView.getHeight();
                    FeatureTipsDialog.Builder builder = new FeatureTipsDialog.Builder();
                    builder.setRect(new Rect(left, top, right, bottom));
                    builder.setPierceX(pierceX);
                    builder.setPierceY(pierceX);
                    builder.setTipBelow(true);
                    builder.setMessage(getContext().getString(R.string.zone_tip));
                    builder.setIconRes(R.mipmap.ic_zone_feature_tip);
                    builder.setRootClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // guideDialog is assigned before show, so it is set by the
                                    // time any click arrives.
                                    guideDialog.dismiss();
                                }
                            });
                    builder.setPiercedClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    guideDialog.dismiss();
                                    CommonUtils.startActivity(getContext(), MyZoneActivity.class, null);
                                }
                            });

                    guideDialog = new FeatureTipsDialog(getContext(), builder);
                    guideDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Saved on show rather than on dismiss, so the guide counts as seen
                            // once displayed even if it is never closed by a click.
                            PreferenceUtils.put(getContext(), "saved.main.zone.guide", true);
                        }
                    });
                    guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (listener != null) {
                                try {
                                    // Failures from the callback are printed and swallowed so
                                    // dismissal finishes normally.
                                    listener.run();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    guideDialog.show();
                }
            }, 200);
        }
    }

    @Override
    public boolean dispatchTouch(float x, float y) {
        return viewHelper.dispatchTouch(x, y);
    }

    @Override
    public boolean hasTargetAt(float x, float y) {
        return viewHelper.hasTargetAt(x, y);
    }
}
