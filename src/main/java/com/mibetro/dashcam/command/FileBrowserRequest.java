/*
 * Pages through the device's file list for a value supplied by the caller. Each fetch method turns
 * a start index and a count into an inclusive index range for the URL. parseFileBrowser wraps the
 * returned node array in a HisiFileBrowserResult, together with its size and a completion flag.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiFileBrowserResult;
import com.mibetro.dashcam.model.hisi.HisiFileNode;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserRequest extends BaseRequest<HisiFileBrowserResult> {
    /**
     * Full page length. A reply of exactly this many nodes is taken to mean more may follow.
     */
    public static final int PAGE_SIZE = 30;

    public FileBrowserRequest(Context context, ResultCallback<HisiFileBrowserResult> callback) {
        super(context, callback);
    }

    @Override
    public HisiFileBrowserResult parseResponse(String resultJson) {
        return parseFileBrowser(resultJson);
    }

    public void fetchFirstPage(String value) {
        // Requests index 1 through 1 only, that is a single node.
        fetchRange(value, 1, 1);
    }

    public void fetchPage(String value, int page) {
        // page is a start index, not a page number: page 31 asks for 31 to 60.
        getService().get(ApiUrls2.fileBrowserUrl(context, value, page, page + PAGE_SIZE - 1), this, false, false, false);
    }

    public void fetchRange(String value, int start, int amount) {
        // The end index is inclusive, so start 5 with amount 10 covers 5 to 14.
        getService().get(ApiUrls2.fileBrowserUrl(context, value, start, start + amount - 1), this, false, false, false);
    }

    public HisiFileBrowserResult parseFileBrowser(String resultJson) {
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        List<HisiFileNode> hisiFileNodes = new ArrayList<>(JSONArray.parseArray(resultJson, HisiFileNode.class));
        HisiFileBrowserResult hisiFileBrowserResult = new HisiFileBrowserResult();
        hisiFileBrowserResult.setCompleted(false);
        hisiFileBrowserResult.setFileNodeList(hisiFileNodes);
        int size = hisiFileNodes.size();
        hisiFileBrowserResult.setAmount(hisiFileNodes.size());
        // A short page, such as 12 nodes, marks the listing complete. Exactly 30 nodes leave it
        // open for another fetch.
        hisiFileBrowserResult.setCompleted(size != PAGE_SIZE);
        return hisiFileBrowserResult;
    }

    public void clear() {

    }
}
