/*
 * Builds a dialog step that shows a title and an explanation for an SD card state, a dismiss
 * button and, for UNUSE and ERROR, a format button. The text comes from showSdStatus, which later
 * presenter callbacks also call. A CHECKING state registers an OptimizeView; the format button
 * registers formatView, and once connected formatView registers readyView, which polls every two
 * seconds while the card is not ready. Every text update checks released, so callbacks that arrive
 * after onRelease change nothing.
 */
package com.mibetro.dashcam.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.ui.presenter.ViewRegistrationPresenter;
import com.mibetro.midrive.base.util.CommonUtils;

/**
 * A FlowDialog step telling what is wrong with the camera's SD card. While the card is being
 * checked it asks the presenter again and shows the state the camera reports. A card that a format
 * mends gets a format button: the presenter formats it (ConnectionView) and, where the camera
 * formats in the background, tells when the card is ready (StorageStatusView).
 */
public class SdStatusTip implements FlowDialog.FlowStep {

    public interface ConnectionView {
        void onConnected();

        void onDisconnected();
    }

    public interface OptimizeView {
        void showSdStatus(SDSTATUS status);

        void showSdStatusUnknown();

        void onOptimizing();
    }

    public interface StorageStatusView {
        void onReady();

        void onNotReady();

        void onError();
    }

    private Context context;
    private SDSTATUS status;
    private ViewRegistrationPresenter presenter;
    /**
     * Read each time a LOWCAP state is shown, so a value set through build applies to every later
     * low-space text.
     */
    private String capacity = "8";
    private TextView titleView, infoView;
    private DialogInterface.OnShowListener onShowListener;
    private boolean released;

    public SdStatusTip(Context context, SDSTATUS status, ViewRegistrationPresenter presenter) {
        this.context = context;
        this.status = status;
        this.presenter = presenter;
    }

    /**
     * The smallest card size (GB) named in the low-space text.
     */
    public SdStatusTip build(String capacity) {
        this.capacity = capacity;
        return this;
    }

    @Override
    public View createView(final FlowDialog dialog) {
        int padding = (int) CommonUtils.dp2px(context.getResources(), 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        infoView = new TextView(context);
        layout.addView(titleView);
        layout.addView(infoView);
        Button button = new Button(context);
        button.setText(R.string.know);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(button);
        // ERROR has no case of its own in showSdStatus, so it gets the default error text while
        // still getting a format button; UNUSE shows the broken-card text.
        if (SDSTATUS.UNUSE.equals(status) || SDSTATUS.ERROR.equals(status)) {
            final Button format = new Button(context);
            format.setText(R.string.dc_format);
            format.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the button first means a second tap cannot register formatView again
                    // while the first request is pending.
                    format.setVisibility(View.GONE);
                    onFormatting();
                    presenter.registerListener(formatView);
                }
            });
            layout.addView(format);
        }
        // Draws the starting state before any callback arrives. For CHECKING this shows the
        // optimizing text, which the listener below replaces with the state the camera reports.
        showSdStatus(status);
        if (SDSTATUS.CHECKING.equals(status)) {
            presenter.registerListener(new OptimizeView() {
                @Override
                public void showSdStatus(SDSTATUS status) {
                    SdStatusTip.this.showSdStatus(status);
                }

                @Override
                public void showSdStatusUnknown() {
                    SdStatusTip.this.showSdStatusUnknown();
                }

                @Override
                public void onOptimizing() {
                    SdStatusTip.this.onOptimizing();
                }
            });
        }
        return layout;
    }

    private void showSdStatus(SDSTATUS status) {
        if (released) {
            return;
        }
        // Stored so the tip keeps the latest state, including states that arrive through the
        // presenter.
        this.status = status;
        // These defaults cover any state without its own case: the generic error title and text.
        int title = R.string.dc_sd_status_error;
        String info = context.getString(R.string.dc_sd_status_error_info);
        switch (status) {
            case OK:
                title = R.string.dc_sd_status_normal;
                info = "";
                break;
            case LOWCAP:
                title = R.string.dc_sd_status_lowspace;
                // capacity is formatted into the string with a GB suffix, so "8" gives "8GB".
                info = context.getString(R.string.dc_sd_status_lowspace_info, capacity + "GB");
                break;
            case LOWCLASS:
                title = R.string.dc_sd_status_lowclass;
                info = context.getString(R.string.dc_sd_status_lowclass_info);
                break;
            case LOWSPD:
                title = R.string.dc_sd_status_lowwrspd;
                info = context.getString(R.string.dc_sd_status_lowwrspd_info);
                break;
            case AGED:
                title = R.string.dc_sd_status_aged;
                info = context.getString(R.string.dc_sd_status_aged_info);
                break;
            case BREAKEN:
            case UNUSE:
                title = R.string.dc_sd_status_broken;
                info = context.getString(R.string.dc_sd_status_broken_info);
                break;
            case NONO:
                title = R.string.dc_sd_status_notfound;
                info = context.getString(R.string.dc_sd_status_notfound_info);
                break;
            case CHECKING:
                // Returns early so the optimizing text set here is not overwritten with the
                // default error text below.
                onOptimizing();
                return;
            default:
                break;
        }
        titleView.setText(title);
        infoView.setText(info);
    }

    private final ConnectionView formatView = new ConnectionView() {
        @Override
        public void onConnected() {
            // family B has formatted the card by now; family A goes on in the background
            showSdStatus(SDSTATUS.OK);
            // Readiness is watched only after a successful format. The OK text shown first is
            // replaced with the formatting text if readyView hears that the card is not ready.
            presenter.registerListener(readyView);
        }

        @Override
        public void onDisconnected() {
            showFormatFailed();
        }
    };

    private final StorageStatusView readyView = new StorageStatusView() {
        @Override
        public void onReady() {
            showSdStatus(SDSTATUS.OK);
        }

        @Override
        public void onNotReady() {
            // Shows the formatting text again and re-registers readyView 2000 ms later, on the
            // view's thread, polling until onReady or onError. The released check stops the poll
            // once the step is released.
            onFormatting();
            titleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released) presenter.registerListener(readyView);
                }
            }, 2000);
        }

        @Override
        public void onError() {
            showFormatFailed();
        }
    };

    /**
     * These four text setters share the released guard because presenter callbacks can arrive
     * after the step is gone.
     */
    private void onFormatting() {
        if (!released) {
            titleView.setText(R.string.dc_sd_formating);
            infoView.setText("");
        }
    }

    private void showFormatFailed() {
        if (!released) {
            titleView.setText(R.string.dc_sd_format_fail);
            infoView.setText("");
        }
    }

    private void showSdStatusUnknown() {
        if (!released) {
            titleView.setText(R.string.dc_sd_status_not_ready);
            infoView.setText(R.string.dc_sd_status_not_ready_info);
        }
    }

    private void onOptimizing() {
        if (!released) {
            titleView.setText(R.string.dc_sd_status_optimizing);
            infoView.setText(R.string.dc_sd_status_optimizing_info);
        }
    }

    @Override
    public DialogInterface.OnShowListener getOnShowListener() {
        return onShowListener;
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    @Override
    public void onRelease() {
        // Only sets the flag. Registered listeners are not removed, so the released checks ignore
        // their later calls.
        released = true;
    }
}
