/*
 * Queries file counts on the device, either through fetchFileCount with no argument or through
 * sendFileQuery with a value. Both share this callback, so a successful Result array is parsed
 * into a list of HisiFileCount whichever call was made.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiFileCount;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class FileCountRequest extends BaseRequest<List<HisiFileCount>> {

    public FileCountRequest(Context context, ResultCallback<List<HisiFileCount>> callback) {
        super(context, callback);
    }

    @Override
    public List<HisiFileCount> parseResponse(String resultJson) {
        return parseFileCount(resultJson);
    }

    public void fetchFileCount() {
        getService().get(ApiUrls2.fileCountUrl(context), this, false, false, false);
    }

    public void sendFileQuery(String value) {
        getService().get(ApiUrls2.fileQueryUrl(context, value), this, false, false, false);
    }

    public List<HisiFileCount> parseFileCount(String resultJson) {
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        // The fastjson list is copied into a new ArrayList. An empty Result yields null, not an
        // empty list.
        return new ArrayList<>(JSONArray.parseArray(resultJson, HisiFileCount.class));
    }
}
