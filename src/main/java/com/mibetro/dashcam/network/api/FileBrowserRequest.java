/*
 * Builds a directory-listing query for the camera's HTTP endpoint and parses the XML reply into
 * one page of file nodes. fetchNode, fetchNodePage and fetchDirectory all lead into fetchFiles.
 * fetchFiles stores the directory and page size in fields that parseResponse reads later, so one
 * instance serves one listing at a time. The query is built twice side by side: once as the full
 * URL and once as the bare parameter string used for the optional MD5 signature. parseResponse
 * returns a FileBrowserResult whose completed flag tells the caller whether to ask for another
 * page.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.FileBrowserModel;
import com.mibetro.dashcam.model.FileBrowserResult;
import com.mibetro.dashcam.model.FileNode;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FileBrowserRequest extends BaseRequest<FileBrowserResult> {

    private String property;

    private int pageSize;

    public FileBrowserRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void fetchNode(MeidaSourcesNode sourcesNode, FileNode.Format format, int from) {
        // The camera id comes from the source node, so a non-zero id lists with the byreardir
        // action; the page size is fixed at 30.
        fetchFiles(sourcesNode.mCameraId, sourcesNode.mDirectory, format,
                30, from);
    }

    public void fetchNodePage(MeidaSourcesNode sourcesNode, FileNode.Format format, int size, int from) {
        fetchFiles(sourcesNode.mCameraId, sourcesNode.mDirectory, format,
                size, from);
    }

    public void fetchDirectory(String directory, FileNode.Format format, int from) {
        // Camera id 0 always selects the bydir action.
        fetchFiles(0, directory, format,
                30, from);
    }

    public void fetchFiles(int cameraId, String directory, FileNode.Format format, int size, int from) {
        // Both fields are saved for parseResponse: property goes to the model parser and pageSize
        // decides completion.
        this.property = directory;
        this.pageSize = size;
        // Stays empty when no host is known, and the request is then still issued with an empty
        // URL.
        String url = "";
        StringBuilder fullUrl = new StringBuilder();
        // Holds the same parameters as fullUrl but without the host, path and leading '?', because
        // only this string is signed.
        StringBuilder paramStringBuilder = new StringBuilder();
        String ip = ApiUrls.getHost(context);
        if (ip != null) {
            String action = cameraId == 0 ? "bydir" : "byreardir";
            paramStringBuilder.append("action=" + action);
            fullUrl.append("http://" + ip + ApiUrls.REQUEST_PATH + "?action=" + action);
            paramStringBuilder.append("&property="+ directory);
            fullUrl.append("&property=" + directory);
            paramStringBuilder.append("&format=" + format.name());
            fullUrl.append("&format=" + format.name());
            paramStringBuilder.append("&count=" + size);
            fullUrl.append("&count=" + size);
            paramStringBuilder.append("&from=" + from);
            fullUrl.append("&from=" + from);
            paramStringBuilder.append("&backward=1");
            fullUrl.append("&backward=1");
            // One timestamp value goes into both builders, so the signed string matches the query
            // that is sent.
            long timestamp = System.currentTimeMillis();
            paramStringBuilder.append("&timestamp=" + timestamp);
            fullUrl.append("&timestamp=" + timestamp);
            // sign the query parameters with the connection key when one is set
            if (!TextUtils.isEmpty(
                    MainActivity.connectKey)) {
                String paramString = paramStringBuilder.toString();
                // The signature is the MD5 of the query string with connectKey appended, for
                // example MD5("action=bydir&property=...&timestamp=..." + key).
                String signKey =
                        CommonUtils.getStringMd5(
                                paramString + MainActivity.connectKey);
                fullUrl.append("&signkey=" + signKey);
            }
            url = fullUrl.toString();
        }
        getService().get(url, this, false, false, false);
    }

    @Override
    public FileBrowserResult parseResponse(String response) {
        // Everything after the last '>' is dropped before parsing; a reply with no '>' gives index
        // -1 and an empty string, which fails to parse and leaves document null.
        int last = response.lastIndexOf(">");
        String substring = response.substring(0, last+1);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // With DOCTYPE declarations rejected, the parser will not process entity declarations
            // in the reply; parsers without this feature throw, and parsing goes on with their
            // defaults.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        Document document = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            ByteArrayInputStream stream = new ByteArrayInputStream(substring.getBytes(Charset.forName("UTF-8")));
            document = builder.parse(stream);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed parse still returns a result, with completed false and no file list set.
        FileBrowserResult result = new FileBrowserResult();
        result.setCompleted(false);
        if (document != null) {
            result.setFileList(new ArrayList<>());
            try {
                // A ModelException leaves completed false and the amount unset.
                int amount = FileBrowserModel.parseDirectoryModel(document, property, result.getFileList());
                // The count is compared with the size requested by the latest fetchFiles call. A
                // full page means more may follow, and fewer marks the listing complete.
                result.setCompleted(amount == pageSize ? false : true);
                result.setAmount(amount);
            } catch (FileBrowserModel.ModelException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
