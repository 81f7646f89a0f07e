/*
 * Loads file listings for a list of media sources into the BrowserActivity's fragments, one source
 * after another. cancel() starts the work: unless loaded is set, it shows the loading dialog and,
 * after 300 ms, probes the device and then calls loadSourceAt(0). Each source's reply goes to the
 * fragment the activity returns for that source. The next source is requested from inside the
 * previous callback.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.model.FileBrowserResult;
import com.mibetro.dashcam.model.FileNode;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.network.api.FileBrowserRequest;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.presenter.CancelablePresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;

public class MediaBrowserPresenter implements CancelablePresenter {

    private BrowserActivity activity;
    /**
     * Overwritten by each completed source: true after a success and false after an error. While
     * it is true, cancel() does nothing.
     */
    private boolean loaded;

    private ArrayList<MeidaSourcesNode> sources;

    public MediaBrowserPresenter(BrowserActivity activity,ArrayList<MeidaSourcesNode> sources){
        this.activity = activity;
        this.sources = sources;
    }

    @Override
    public void cancel() {
        if(loaded){
            return;
        }
        activity.showLoading();
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceConnectionMonitor.getInstance(activity).probeDeviceWithListener(new ThrowingConsumer<Boolean>() {
                    @Override
                    public void accept(Boolean isAvailable) throws Exception {
                        // Loading starts at the first source whatever value the probe reports.
                        loadSourceAt(0);
                    }
                },DashCamUtils.isLowCostDownModel(activity.getPlatform()));
            }
        },300);
    }

    // Loads the sources one after another, starting at the given index.
    public void loadSourceAt(final int index){
        // Ends the chain after the last source. With an empty list nothing is requested and the
        // loading dialog stays shown.
        if (index >= sources.size()){
            return;
        }
        final MeidaSourcesNode source = sources.get(index);
        FileBrowserRequest loader = new FileBrowserRequest(activity, new ResultCallback<FileBrowserResult>() {
            @Override
            public void onSuccess(FileBrowserResult root) {
                // Only the first source's reply hides the dialog, because the dialog was shown
                // once before the chain started.
                if(index == 0){
                    activity.hideLoadingDialog();
                }
                loaded = true;
                // On success the listing goes to that fragment's presenter; on error the fragment
                // shows its network-error state instead.
                activity.getFragment(source).getPresenter().setData(root);
                loadSourceAt(index + 1);
            }

            @Override
            public void onError(int code, String msg) {
                if(index == 0){
                    activity.hideLoadingDialog();
                }
                loaded = false;
                activity.getFragment(source).showNetError();
                loadSourceAt(index + 1);
            }
        });
        loader.fetchNode(source,FileNode.Format.all,0);
    }
}
