/*
 * Fetches the photo list from the local dash-cam server and returns it filtered and sorted newest
 * first. The GET sent by requestPhotoList comes back through the base class; after the status
 * check, parsePhotoList reads the photoList field, parses it with fastjson, drops entries that are
 * not available, and orders the rest by date and then time.
 */
package com.mibetro.smartmirror.cardvr;

import com.mibetro.smartmirror.api.ApiConstants;
import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.android.volley.DefaultRetryPolicy;
import com.mibetro.smartmirror.model.CardvrPhoto;
import com.mibetro.smartmirror.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PhotoListRequest extends CardvrRequest<List<CardvrPhoto>> {
    public PhotoListRequest(BaseActivity mContext, ResultCallback<List<CardvrPhoto>> mCallback) {
        super(mContext, mCallback);
    }

    public void requestPhotoList(String uid) {
        String url = ApiConstants.getLocalServerUrl() + "/v1/cardvr/photolist?userName=" + uid;
        getRequestQueue().get(url, this, false,
                false, new DefaultRetryPolicy(10 * 1000, 3, 1F));
    }

    @Override
    public List<CardvrPhoto> parseResponse(JSONObject response) {
        return parsePhotoList(response);
    }

    public List<CardvrPhoto> parsePhotoList(JSONObject result) {
        // The list arrives as a JSON string in photoList; optString yields an empty string when
        // the field is missing.
        String jsonList = result.optString("photoList");
        List<CardvrPhoto> parsed = JSONArray.parseArray(jsonList, CardvrPhoto.class);
        // A null parse result becomes an empty list, and the copy gives an ArrayList whose
        // iterator supports the remove below.
        List<CardvrPhoto> photoList = parsed == null ? new ArrayList<CardvrPhoto>() : new ArrayList<>(parsed);
        for (Iterator<CardvrPhoto> iterator = photoList.iterator(); iterator.hasNext(); ) {
            CardvrPhoto photo = iterator.next();
            // Entries whose isAvailable is false are dropped before sorting.
            if (!photo.isAvailable()) {
                iterator.remove();
            }
        }

        // Sorts by descending numeric date, then descending numeric time. A date or time that is
        // not a valid integer counts as 0 and so sorts last; for example, date 5 against date 3
        // gives 3 - 5 = -2, placing the date-5 photo first.
        Collections.sort(photoList, new Comparator<CardvrPhoto>() {
            @Override
            public int compare(CardvrPhoto o1, CardvrPhoto o2) {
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

        return photoList;
    }
}
