/*
 * Loads the first files of each media source node in turn and hands each result to that node's
 * fragment presenter. cancel shows a loading indicator and starts the chain after 300 ms. Each
 * callback moves on to the next index, so only one request is in flight at a time and currentNode
 * still matches the callback's index.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.model.hisi.HisiFileBrowserResult;
import com.mibetro.dashcam.command.FileBrowserRequest;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.presenter.CancelablePresenter;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;

public class MediaSourcesPresenter implements CancelablePresenter {

    private BrowserActivity activity;
    private ArrayList<MeidaSourcesNode> nodes;
    /**
     * Holds the outcome of the most recent node, true after a success and false after an error;
     * cancel does nothing while it is true.
     */
    private boolean loading;
    private MeidaSourcesNode currentNode;

    /**
     * 媒体节点列表
     * @param nodes
     */
    public MediaSourcesPresenter(final BrowserActivity activity, ArrayList<MeidaSourcesNode> nodes) {
        this.nodes = nodes;
        this.activity = activity;
    }

    @Override
    public void cancel() {
        if (loading) {
            return;
        }

        activity.showLoading();
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNode(0);
            }
        }, 300);
    }

    private void loadNode(final int index) {
        if (index >= nodes.size()) {
            return;
        }
        currentNode = nodes.get(index);
        String type = "0";
        // Each directory and camera maps to a fixed type string, with camera 0 taking the first
        // value; Normal gives 0 unless the platform is one of the two named, and an unknown
        // directory keeps 0.
        switch (currentNode.mDirectory) {
            case "Normal":
                type = "MAIHisiMirrorDashCam".equals(activity.getPlatform()) || "MAIStreamMediaDashCam".equals(activity.getPlatform()) ?
                        (currentNode.mCameraId == 0 ? "4" : "8") : "0";
                break;
            case "Event":
                type = currentNode.mCameraId == 0 ? "1" : "6";
                break;
            case "Monitor":
                type = currentNode.mCameraId == 0 ? "2" : "7";
                break;
            case "Picture":
                type = "3";
                break;
            case "TimeLaspe":
                type = currentNode.mCameraId == 0 ? "5" : "9";
                break;
        }
        FileBrowserRequest req = new FileBrowserRequest(activity, new ResultCallback<HisiFileBrowserResult>() {
            @Override
            public void onSuccess(HisiFileBrowserResult response) {
                // Only the first node's reply, success or error, closes the loading dialog.
                if (index == 0) {
                    activity.hideLoadingDialog();
                }
                loading = true;
                activity.getFragment(currentNode).getPresenter().setData(response);
                loadNode(index + 1);
            }

            @Override
            public void onError(int errorCode, String detaiMessage) {
                if (index == 0) {
                    activity.hideLoadingDialog();
                }
                loading = false;
                // A failing node shows a network error in its own fragment but does not stop the
                // chain.
                activity.getFragment(currentNode).showNetError();
                loadNode(index + 1);
            }
        });

        req.fetchRange(type, 1, 30);
    }
}
