/*
 * Serves one media file to the video player activity: it turns the file's path and name into URLs,
 * delays the player start, and asks the device to delete the file, reporting the outcome back to
 * the activity.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.arch.lifecycle.Lifecycle;

import com.mibetro.dashcam.command.PairRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.model.hisi.HisiFileNode;
import com.mibetro.dashcam.ui.activity.VideoPlayerActivity;
import com.mibetro.dashcam.ui.presenter.MediaPlayerPresenter;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Builds file URLs from the item's path and name. getPlayUrl returns the platform-specific file URL
 * and getUrl the general one.
 */
public class VideoPlayerPresenter2 implements MediaPlayerPresenter {

    private VideoPlayerActivity activity;
    private MediaFileItem mediaItem;

    public VideoPlayerPresenter2(VideoPlayerActivity activity, MediaFileItem mediaItem) {
        this.activity = activity;
        this.mediaItem = mediaItem;
    }

    @Override
    public String getPlayUrl() {
        // A fresh node carrying only the path and name is built on each call; no other node fields
        // are set before the URL is derived.
        HisiFileNode fileNode = new HisiFileNode();
        fileNode.setPath(mediaItem.getFilePath());
        fileNode.setName(mediaItem.getFileName());
        return ApiUrls2.getPlatformFileUrl(activity.getPlatform(), fileNode);
    }

    @Override
    public String getUrl() {
        HisiFileNode fileNode = new HisiFileNode();
        fileNode.setPath(mediaItem.getFilePath());
        fileNode.setName(mediaItem.getFileName());
        return ApiUrls2.getFileUrl(fileNode);
    }

    @Override
    public void schedulePlay() {
        // Starts no playback itself. After 300 ms, and only if the activity is still resumed, it
        // calls startPlayer.
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                activity.startPlayer();
            }
        }, 300);
    }

    @Override
    public void delete() {
        // Deletion goes through PairRequest.sendPair with the file's path and name; only a true
        // result calls onDeleteSucceeded, while false or an error calls onDeleteFailed.
        new PairRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    activity.onDeleteSucceeded();
                } else {
                    activity.onDeleteFailed();
                }
            }

            @Override
            public void onError(int i, String s) {
                activity.onDeleteFailed();
            }

        }).sendPair(mediaItem.getFilePath(), mediaItem.getFileName());
    }

    @Override
    public boolean isPlaying() {
        // Returns true whatever the player's state; nothing in this presenter tracks playback.
        return true;
    }
}
