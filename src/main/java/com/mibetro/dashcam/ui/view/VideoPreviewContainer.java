/*
 * Hosts a media player fragment in the camera_preview area and overlays a status panel for the
 * loading, retry and connection-error screens. attachPlayer and detachPlayer add and remove the
 * player through fragment transactions, and the attached flag turns repeat calls into no-ops. The
 * last attached player is kept, so each status method can switch it to its default preview and set
 * its loading indicator.
 */
package com.mibetro.dashcam.ui.view;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.BaseActivity;
import com.mibetro.midrive.viewer.MediaPlayerView;

public class VideoPreviewContainer extends RelativeLayout {

    private RelativeLayout cameraPreview;
    private View statusPanel;
    private ImageView statusIcon;
    private TextView statusText;
    private MediaPlayerView playerView;
    /**
     * Stops the same fragment from being added twice, or removed when it is not added.
     */
    private boolean attached;

    public VideoPreviewContainer(Context context) {
        super(context);
    }

    public VideoPreviewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPreviewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cameraPreview = (RelativeLayout) findViewById(R.id.camera_preview);
        statusPanel = findViewById(R.id.status_panel);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        statusText = (TextView) findViewById(R.id.status_tx);
    }

    /**
     * Commit schedules the transaction rather than running it at once, so the fragment appears
     * after the current main-thread work.
     */
    public void attachPlayer(BaseActivity activity, MediaPlayerView playerView) {
        if (attached) {
            return;
        }
        attached = true;
        this.playerView = playerView;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.camera_preview, playerView);
        ft.commit();
    }

    /**
     * Removes the fragment passed in, not the stored field, and leaves the field set, so later
     * status calls still reach that player.
     */
    public void detachPlayer(BaseActivity activity, MediaPlayerView playerView) {
        if (!attached) {
            return;
        }
        attached = false;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.remove(playerView);
        ft.commit();
    }

    /**
     * The icon becomes a retry button wired to the given listener; clearAnimation stops any
     * animation left on it.
     */
    public void showRetry(OnClickListener listener) {
        if (playerView != null) {
            playerView.showDefaultPreview();
            playerView.showLoading(false);
        }
        statusPanel.setVisibility(VISIBLE);
        statusIcon.setVisibility(VISIBLE);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.dc_ic_connect_refresh);
        statusIcon.setOnClickListener(listener);
        statusText.setVisibility(VISIBLE);
        statusText.setText(R.string.dc_connect_retry);
    }

    public void showConnectError() {
        if (playerView != null) {
            playerView.showDefaultPreview();
            playerView.showLoading(false);
        }
        statusPanel.setVisibility(VISIBLE);
        statusIcon.setVisibility(VISIBLE);
        statusIcon.clearAnimation();
        statusIcon.setImageResource(R.mipmap.dc_ic_70mai_device_guide_connect_error);
        // Clears a listener left by showRetry, so tapping the error icon does nothing.
        statusIcon.setOnClickListener(null);
        statusText.setVisibility(VISIBLE);
        statusText.setText(R.string.dc_70mai_device_guide_connect_err);
    }


    /**
     * The panel stays as an overlay with icon and text hidden, so the player's own loading
     * indicator is the only progress shown.
     */
    public void showLoading() {
        if (playerView != null) {
            playerView.showDefaultPreview();
            playerView.showLoading(true);
        }
        statusPanel.setVisibility(VISIBLE);
        statusIcon.setVisibility(GONE);
        statusText.setVisibility(GONE);
    }

    public void hideStatus() {
        statusPanel.setVisibility(GONE);
    }

    public void release() {

    }
}
