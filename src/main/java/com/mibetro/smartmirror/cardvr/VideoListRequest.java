/*
 * Fetches one category of recordings from the local dash-cam server. The category chosen in
 * requestVideoList picks both the endpoint and the reply field that parseVideoList reads. After
 * the base-class status check, entries that are not available are dropped and the rest are ordered
 * newest first by date and then time.
 */
package com.mibetro.smartmirror.cardvr;

import com.mibetro.smartmirror.api.ApiConstants;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.android.volley.DefaultRetryPolicy;
import com.mibetro.smartmirror.model.CardvrVideo;
import com.mibetro.smartmirror.ui.activity.gallery.BaseDeviceActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class VideoListRequest extends CardvrRequest<List<CardvrVideo>> {
    /**
     * Set by requestVideoList and read again when the reply is parsed, so parsing follows the type
     * of the most recent request made on this instance.
     */
    private int videoType;

    public VideoListRequest(BaseDeviceActivity mContext, ResultCallback<List<CardvrVideo>> mCallback) {
        super(mContext, mCallback);
    }

    /**
     * @param uid       user name sent to the device
     * @param videoType 1 keypoint, 2 protect, 3 back, 4 monitor, otherwise normal videos
     */
    public void requestVideoList(String uid, int videoType) {
        this.videoType = videoType;
        String url;
        if (videoType == 1) {
            url = ApiConstants.getLocalServerUrl() + "/v1/cardvr/keypoitvideolist?userName=" + uid;
        } else if (videoType == 2) {
            url = ApiConstants.getLocalServerUrl() + "/v1/cardvr/protectvideolist?userName=" + uid;
        } else if (videoType == 3) {
            url = ApiConstants.getLocalServerUrl() + "/v1/cardvr/backvideolist?userName=" + uid;
        } else if (videoType == 4) {
            url = ApiConstants.getLocalServerUrl() + "/v1/cardvr/monitorvideolist?userName=" + uid;
        } else {
            url = ApiConstants.getLocalServerUrl() + "/v1/cardvr/videolist?userName=" + uid;
        }
        getRequestQueue().get(url, this, false,
                false, new DefaultRetryPolicy(10 * 1000, 3, 1F));
    }

    @Override
    public List<CardvrVideo> parseResponse(JSONObject response) {
        return parseVideoList(response);
    }

    public List<CardvrVideo> parseVideoList(JSONObject result) {
        String jsonList;
        // Each type reads its own list field, matching the endpoint chosen in requestVideoList;
        // any other value falls back to videoList.
        if (videoType == 1) {
            jsonList = result.optString("keypointVideoList");
        } else if (videoType == 2) {
            jsonList = result.optString("protectVideoList");
        } else if (videoType == 3) {
            jsonList = result.optString("backVideoList");
        } else if (videoType == 4) {
            jsonList = result.optString("monitorVideoList");
        } else {
            jsonList = result.optString("videoList");
        }
        // A missing or empty list field returns null rather than an empty list, so callbacks must
        // handle null.
        if (TextUtils.isEmpty(jsonList)) {
            return null;
        }
        // Copied into an ArrayList so that the iterator below can remove entries.
        List<CardvrVideo> videoList = new ArrayList<>(JSONArray.parseArray(jsonList, CardvrVideo.class));
        for (Iterator<CardvrVideo> iterator = videoList.iterator(); iterator.hasNext(); ) {
            CardvrVideo video = iterator.next();
            if (!video.isAvailable()) {
                iterator.remove();
            }
        }

        // Same ordering as the photo list: descending integer date, then time, with unparseable
        // values treated as 0 and sorted last. Dates 7 and 9 give 9 - 7 = 2, so the date-9 video
        // comes first.
        Collections.sort(videoList, new Comparator<CardvrVideo>() {
            @Override
            public int compare(CardvrVideo o1, CardvrVideo o2) {
                int date1 = 0;
                try {
                    date1 = Integer.parseInt(o1.getDate());
                } catch (Exception e) {
                }
                int date2 = 0;
                try {
                    date2 = Integer.parseInt(o2.getDate());
                } catch (Exception e) {
                }
                if (date1 != date2) {
                    return date2 - date1;
                }
                int time1 = 0;
                try {
                    time1 = Integer.parseInt(o1.getTime());
                } catch (Exception e) {
                }
                int time2 = 0;
                try {
                    time2 = Integer.parseInt(o2.getTime());
                } catch (Exception e) {
                }
                return time2 - time1;
            }
        });
        return videoList;
    }
}
