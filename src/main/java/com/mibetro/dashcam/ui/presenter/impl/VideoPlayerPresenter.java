/*
 * Gives the video player screen the file's HTTP URL on the device host. It deletes the file
 * through a request whose boolean reply picks the success or failure callback on the activity. It
 * starts the player after a device probe and a 300 ms delay. The activity and the MediaFileItem
 * are fixed at construction.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.arch.lifecycle.Lifecycle;

import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.network.api.StatusFlagRequest;
import com.mibetro.dashcam.ui.activity.VideoPlayerActivity;
import com.mibetro.dashcam.ui.presenter.MediaPlayerPresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class VideoPlayerPresenter implements MediaPlayerPresenter {

    private VideoPlayerActivity activity;
    private MediaFileItem mediaFile;

    public VideoPlayerPresenter(VideoPlayerActivity activity, MediaFileItem file) {
        this.activity = activity;
        this.mediaFile = file;
    }

    @Override
    public boolean isPlaying() {
        // Always reports not playing; the activity's player holds the real playback state.
        return false;
    }

    @Override
    public String getPlayUrl() {
        // The file name is appended right after the host with no separator added, so the name
        // itself supplies the path.
        return "http://" + ApiUrls.getHost(activity) + mediaFile.getFileName();
    }

    @Override
    public String getUrl() {
        // Builds the same URL as getPlayUrl.
        return "http://" + ApiUrls.getHost(activity) + mediaFile.getFileName();
    }

    @Override
    public void delete() {
        // The request receives the file name. A false reply and a failed request both report the
        // delete as failed.
        new StatusFlagRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean resp) {
                if (resp) {
                    activity.onDeleteSucceeded();

                } else {
                    activity.onDeleteFailed();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                activity.onDeleteFailed();
            }
        }).execute(mediaFile.getFileName());
    }

    @Override
    public void schedulePlay() {
        // The probe is started with no listener, and the player is scheduled without waiting for
        // the probe's result.
        DeviceConnectionMonitor.getInstance(activity).probeDeviceWithListener(null, DashCamUtils.isLowCostDownModel(activity.getPlatform()));
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 300 ms, startPlayer runs only while the activity is still resumed;
                // otherwise the call is dropped.
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                activity.startPlayer();
            }
        }, 300);
    }
}
