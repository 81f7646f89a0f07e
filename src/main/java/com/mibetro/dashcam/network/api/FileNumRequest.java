/*
 * Asks for a single total file count and returns it in a FileNumModel whose only filled field is
 * numCount.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.FileNumModel;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class FileNumRequest extends BaseRequest<FileNumModel> {

    public FileNumRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute() {
        URL url = ApiUrls.fileNumUrl(context);
        // A null URL is sent as an empty string.
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public FileNumModel parseResponse(String response) {
        return parseFileNum(response);
    }

    /**
     * Copies the text after "Camera.DBFileNum=" up to the line break into numCount. An empty or
     * non-OK reply, or one without that key, gives null.
     */
    public FileNumModel parseFileNum(String response) {
        FileNumModel model = null;
        if (!TextUtils.isEmpty(response) && response.startsWith("0\nOK\n")) {
            // split treats its argument as a regular expression, where each '.' matches any single
            // character.
            String[] numArr = response.split("Camera.DBFileNum=");
            if (numArr.length > 1) {
                model = new FileNumModel();
                // For "0\nOK\nCamera.DBFileNum=57\n" the second part is "57\n" and the line split
                // leaves "57"; the text is stored without checking that it is a number.
                String num = numArr[1].split(System.getProperty("line.separator"))[0];
                model.numCount = num;
            }
        }
        return model;
    }
}
