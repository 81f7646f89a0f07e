/*
 * Asks for file counts per category and fills a FileNumModel from the key=value lines after the OK
 * header. execute sends the request, BaseRequest.handleResponse calls parseResponse, and that
 * delegates to parseFileNumDetail. Each count is kept as a trimmed string, and keys not listed in
 * the switch are ignored.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.FileNumModel;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class FileNumDetailRequest extends BaseRequest<FileNumModel> {

    public FileNumDetailRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute() {
        URL url = ApiUrls.fileNumDetailUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public FileNumModel parseResponse(String response) {
        return parseFileNumDetail(response);
    }

    public FileNumModel parseFileNumDetail(String response) {
        // Stays null for an empty or non-OK reply, so the callback receives a null result in that
        // case.
        FileNumModel model = null;
        if (!TextUtils.isEmpty(response) && response.startsWith("0\nOK\n")) {
            // Fields whose keys are missing from the reply keep their default values.
            model = new FileNumModel();
            // replace removes every occurrence of the header, not only the first.
            String res = response.replace("0\nOK\n", "");
            String[] props = res.split("\\n");
            for (String prop : props) {
                // A line without '=', or one whose value also holds '=', does not split into
                // exactly two parts and is skipped; "Camera.DBFileNum.EventRear=12 " sets
                // eventRear to "12".
                String[] keyvalue = prop.split("=");
                if (keyvalue.length == 2) {
                    switch (keyvalue[0]) {
                        case "Camera.DBFileNum.NormalFront":
                            model.normalFront = keyvalue[1].trim();
                            break;
                        case "Camera.DBFileNum.EventFront":
                            model.eventFront = keyvalue[1].trim();
                            break;
                        case "Camera.DBFileNum.EventRear":
                            model.eventRear = keyvalue[1].trim();
                            break;
                        case "Camera.DBFileNum.ParkFront":
                            model.parkFront = keyvalue[1].trim();
                            break;
                        case "Camera.DBFileNum.ParkRear":
                            model.parkRear = keyvalue[1].trim();
                            break;
                        case "Camera.DBFileNum.NormalRear":
                            model.normalRear = keyvalue[1].trim();
                            break;
                        case "Camera.DBFileNum.TimeLaspeFront":
                            model.timeLaspeFront = keyvalue[1].trim();
                            break;
                        case "Camera.DBFileNum.PhotoFront":
                            // The front photo count is stored in the photo field; no rear photo
                            // key is read.
                            model.photo = keyvalue[1].trim();
                            break;
                    }
                }
            }
        }
        return model;
    }
}
