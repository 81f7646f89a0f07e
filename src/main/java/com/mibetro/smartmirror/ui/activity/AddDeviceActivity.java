/*
 * Runs a QR scanner screen for adding a device. After the camera permission request, initCapture
 * places the capture fragment, and each decoded text goes to handleScanResult. For an http or
 * https result, the data query parameter is parsed as JSON into a device type and model, matched
 * to a platform plugin and handed to QrCodeActionHandler. If that returns false, a dialog offers
 * to open the link in a browser. Any other text shows an invalid-code dialog. Retry, cancel and
 * the handler's own action all resume the preview through restartScanDelayed(500).
 */
package com.mibetro.smartmirror.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.StatusBarUtils;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.ui.helper.QrCodeActionHandler;
import com.mibetro.smartmirror.util.MediaHelper;
import com.brareza.zxing.CaptureCallback;
import com.brareza.zxing.CaptureFragment;

import org.json.JSONObject;

public class AddDeviceActivity extends BaseActivity {

    private static final String TAG = "AddDeviceActivity";
    /**
     * Null until initCapture runs and again after onDestroy, which is why restartScanDelayed
     * checks it before use.
     */
    private CaptureFragment captureFragment;
    /**
     * At most one dialog is tracked: each show path dismisses the previous one before replacing
     * this reference.
     */
    private MessageDialog dialog;
    private View rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = findViewById(com.mibetro.midrive.base.R.id.root);
        setupStatusBar();
        hideTitleBar();
        setContentView(R.layout.sm_activity_add_device);
        // Keeps the display awake while this window is visible and the camera is scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initTitleBar(getString(R.string.add_device));
        // Capture setup is the last step, so the layout holding R.id.capture_fragment exists
        // before the fragment is placed into it.
        checkCameraPermission();
    }

    private void initTitleBar(String titleStr) {
        ImageView mBtnReturn = (ImageView) findViewById(R.id.add_act_title_return);
        TextView mTextTitle = (TextView) findViewById(R.id.add_act_title);
        mTextTitle.setText(titleStr);
        mBtnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupStatusBar() {
        // On Lollipop and later, content is laid out behind a status bar painted black_90; on
        // KitKat the status bar is made translucent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // The empty branches form a fallback chain: the MIUI helper is tried first, then
            // Flyme, and the generic helper runs only when both return false.
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(),false)) {
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(),false)) {
            } else {
                StatusBarUtils.setStatusBarLightMode(getWindow(),false);
            }
            getWindow().setStatusBarColor(getResources().getColor(R.color.black_90));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The theme's windowBackground is resolved to a resource id and read with getColor, so
            // it must be a color resource, not a drawable.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int colorBackground = getResources().getColor(typedValue.resourceId);

            // All three branches set the same black_90 window background; the vendor helpers are
            // still called in the same order as above.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(),false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_90)));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(),false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_90)));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_90)));
            }
            // The root view takes the theme's background color while the window behind it keeps
            // black_90.
            rootLayout.setBackgroundColor(colorBackground);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes later restartScanDelayed calls, such as from a dialog
        // callback, do nothing.
        captureFragment = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No dialog stays on screen while paused; a later scan result dismisses the old reference
        // again before building a new dialog.
        if (dialog != null) dialog.dismiss();
    }
    public void checkCameraPermission() {
        // The first action builds the scanner and the second closes the activity, so no capture
        // fragment exists unless the first one runs.
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                initCapture();
            }
        }, new ThrowingAction() {
            @Override
            public void run() throws Exception {
                finish();
            }
        }, Manifest.permission.CAMERA);
    }

    public void initCapture() {
        captureFragment = new CaptureFragment();
        // commit() is asynchronous, so the callback and scan text below are set on the instance
        // before it is attached.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.capture_fragment, captureFragment, "capture_fragment")
                .commit();
        captureFragment.setCaptureCallback(new CaptureCallback() {
            @Override
            public void onDecodeResult(String result, Bitmap barcode) {
                // The barcode bitmap is ignored; only the decoded text is used.
                handleScanResult(result);
            }

            @Override
            public void onCameraError(Exception oe) {
                // Camera errors only show a toast; the screen stays open and no rescan is
                // requested.
                showToast(getString(R.string.camera_error_tip));
            }

            @Override
            public void onCameraCheckError(Exception ioe) {
                showToast(getString(R.string.camera_error_check_tip));
            }
        });
        startScan();
    }

    private void startScan() {
        captureFragment.setScanInfo(getString(R.string.sm_scan_qrcode_info));
    }

    public void handleScanResult(final String content) {
        // The raw content is logged before any check.
        Logger.log("qrcode:" + content);

        if (content.startsWith("http://") || content.startsWith("https://")) {
            // getQueryParameter returns null when there is no data parameter; openDeviceFromUrl
            // then fails to parse it and falls back to type 0, model 0.
            String data = Uri.parse(content).getQueryParameter("data");
            // The browser dialog is shown only when the handler declines the code or a field is
            // not a number.
            if(!openDeviceFromUrl(content, data)){
                String webAccess = getString(R.string.web_access_address) + "\n" + content;
                if (dialog != null) dialog.dismiss();
                dialog = new MessageDialog(AddDeviceActivity.this);
                dialog.setMessage(webAccess);
                dialog.setLeftButton(getString(R.string.web_access), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole scanned URL, not the data parameter, is opened with
                        // ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                        try{
                            // finish() runs only after startActivity returns; if no app can open
                            // the link the exception is logged and the scanner stays open.
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.setRightButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel and back-dismiss both resume the camera preview after 500 ms
                        // rather than closing.
                        restartScanDelayed(500);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        restartScanDelayed(500);
                    }
                });
                dialog.show();

            }
        } else {
           //不合法的二维码
            showIllegalQrcodeDialog(content);
        }
    }

    /**
     * Returns the handler's verdict, or false when a field is not an integer, which tells the
     * caller to show the browser dialog.
     */
    private boolean openDeviceFromUrl(String rUrl, String data) {
        // Starts empty so a failed parse below still leaves an object to read from.
        JSONObject param = new JSONObject();
        try {
            // If data is null or not valid JSON the exception is only logged and the empty object
            // stays, so both ids read as 0.
            param= new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
            String typeId = param.optString("deviceType");
            String moduleId = param.optString("deviceModel");
            // Missing or empty fields become 0. Non-empty values that do not parse as int leave
            // the code untaken. Example: {"deviceType":"3","deviceModel":"12"} gives type 3,
            // module 12; optString also turns a numeric 3 into "3".
            int mainTypeId;
            int module;
            try {
                mainTypeId = TextUtils.isEmpty(typeId) ? 0 : Integer.valueOf(typeId);
                module = TextUtils.isEmpty(moduleId) ? 0 : Integer.valueOf(moduleId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            // The parsed pair forms the DeviceType used for the plugin lookup; the raw data
            // string, not the parsed object, goes to the handler.
            DeviceType type = new DeviceType();
            type.setType(mainTypeId);
            type.setModule(module);
            IPlatformPlugin plugin  = MediaHelper.findPluginForType(this,type);
            // The action passed along resumes the preview after 500 ms when the handler runs it.
            return  new QrCodeActionHandler(this).handleAction(plugin,data, new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            restartScanDelayed(500);
                        }
                    });
    }



    public void showIllegalQrcodeDialog(String str) {
        if (dialog != null) dialog.dismiss();
        dialog = new MessageDialog(AddDeviceActivity.this);
        // The scanned text is formatted into the illegal_qrcode message.
        dialog.setMessage(getString(R.string.illegal_qrcode,str));
        // Go back closes the scanner; retry and back-dismiss resume the preview after 500 ms.
        dialog.setLeftButton(getString(R.string.goback), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.setRightButton(getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartScanDelayed(500);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restartScanDelayed(500);
            }
        });
        dialog.show();

    }

    /**
     * A no-op when captureFragment is null, so dialog callbacks that fire after onDestroy do
     * nothing.
     */
    public void restartScanDelayed(long delayMillis) {
        if (captureFragment != null)
            captureFragment.restartPreviewAfterDelay(delayMillis);
    }

}
