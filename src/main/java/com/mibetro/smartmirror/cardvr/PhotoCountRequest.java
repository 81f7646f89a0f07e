/*
 * Asks the local dash-cam server how many files it holds in each category and returns them as a
 * VideoCounts. requestPhotoCount sends the GET with this object as its callback, so the reply
 * comes back through the base class's status check before parseVideoCounts runs.
 */
package com.mibetro.smartmirror.cardvr;

import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.android.volley.DefaultRetryPolicy;
import com.mibetro.smartmirror.ui.BaseActivity;

import org.json.JSONObject;

public class PhotoCountRequest extends CardvrRequest<PhotoCountRequest.VideoCounts> {
    public PhotoCountRequest(BaseActivity mContext, ResultCallback<VideoCounts> mCallback) {
        super(mContext, mCallback);
    }

    /**
     * The Volley retry policy starts with a 10 s timeout and allows 3 retries; with a backoff
     * multiplier of 1 the timeout doubles on each retry.
     */
    public void requestPhotoCount(String uid) {
        String url = ApiConstants.getLocalServerUrl() + "/update/videoListNumber?userName=" + uid;
        getRequestQueue().get(url, this, false, false,
                new DefaultRetryPolicy(10 * 1000, 3, 1F));

    }

    @Override
    public VideoCounts parseResponse(JSONObject response) {
        return parseVideoCounts(response);
    }

    /**
     * Any count missing from the reply, or not numeric, is stored as -1, so callers can tell
     * "unknown" from a real zero.
     */
    public VideoCounts parseVideoCounts(JSONObject result) {
        VideoCounts videoCounts = new VideoCounts();
        videoCounts.normalVideos = result.optInt("normalVideosNumber", -1);
        videoCounts.keypointVideos = result.optInt("keypointVideosNumber", -1);
        videoCounts.protectVideos = result.optInt("protectVideosNumber", -1);
        videoCounts.backVideos = result.optInt("backVideosNumber", -1);
        videoCounts.monitorVideos = result.optInt("monitorVideosNumber", -1);
        videoCounts.normalPhotos = result.optInt("normalPhotosNumber", -1);
        return videoCounts;
    }

    /**
     * Plain holder filled from the top-level fields of the reply; there is one field per server
     * key read above.
     */
    public static class VideoCounts {

        public int normalVideos;
        public int keypointVideos;
        public int protectVideos;
        public int backVideos;
        public int monitorVideos;
        public int normalPhotos;
    }
}
