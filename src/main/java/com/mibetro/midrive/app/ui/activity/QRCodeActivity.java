/*
 * Scans QR codes through a zxing CaptureFragment and routes each decoded result. First the camera
 * permission is requested, and only if it is granted is the fragment created and given a callback.
 * A decoded http or https link is first offered to the registered platform plugins via its "data"
 * query parameter. If no plugin accepts it, a dialog offers to open the link. Any other text gets
 * an "illegal code" dialog. The dialog field holds at most one dialog at a time, and each dialog's
 * cancel path resumes scanning through delayRestartScan.
 */
package com.mibetro.midrive.app.ui.activity;

import android.Manifest;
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
import android.widget.TextView;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.StatusBarUtils;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.brareza.zxing.CaptureFragment;
import com.brareza.zxing.CaptureCallback;

import java.util.Map;

import org.json.JSONObject;

public class QRCodeActivity extends BaseActivity {

    private final static String TAG = "QRCodeActivity";

    /**
     * Stays null until the camera permission is granted. onDestroy clears it again, so
     * delayRestartScan must check it first.
     */
    private CaptureFragment captureFragment;

    private View rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = findViewById(R.id.root);
        setupStatusBar();
        hideTitleBar();
        setContentView(R.layout.activity_qrcode);
        // Keeps the display awake while the camera preview runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initTitleBar(getString(R.string.scan_qc));

        // Scanning starts only through this permission request, never directly from onCreate.
        checkCameraPermission();
    }

    private void initTitleBar(String title) {


        ImageView add_act_title_return = (ImageView) findViewById(R.id.add_act_title_return);
        TextView add_act_title = (TextView) findViewById(R.id.add_act_title);

        add_act_title.setText(title);

        add_act_title_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The single dialog currently shown. Each new dialog dismisses the previous one first, and
     * onPause dismisses it too.
     */
    private MessageDialog dialog;

    /**
     * Sets the status bar up in different ways by API level, and does nothing below KitKat.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The MIUI and Flyme helpers are called for their side effect; the chain stops at the
            // first one returning true. The generic light-mode call runs only when both return
            // false.
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
            } else {
                StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            }

            getWindow().setStatusBarColor(getResources().getColor(R.color.black_90));

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat cannot color the status bar directly. So the bar is made translucent, the
            // window background turns black_90 in every vendor branch, and the root layout is
            // repainted with the theme's window background color.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int color = getResources().getColor(typedValue.resourceId);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_90)));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_90)));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_90)));
            }

            rootLayout.setBackgroundColor(color);
        }
    }

    /**
     * Clearing the reference makes any later delayRestartScan call a no-op.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureFragment = null;
    }

    /**
     * Dismissing here keeps a result dialog from staying up while the activity is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The first action starts the capture and the second closes the screen; BaseActivity's
     * requestPermissions decides which of them runs.
     */
    public void checkCameraPermission() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                startCapture();
            }
        }, new ThrowingAction() {
            @Override
            public void run() throws Exception {
                finish();
            }
        }, Manifest.permission.CAMERA);
    }

    public void startCapture() {
        captureFragment = new CaptureFragment();
        // The fragment goes into the capture_fragment container, and the callback is attached
        // right after the transaction is committed.
        getSupportFragmentManager().beginTransaction().replace(R.id.capture_fragment, captureFragment, "capture_fragment").commit();
        captureFragment.setCaptureCallback(new CaptureCallback() {
            @Override
            public void onDecodeResult(String qrCode, Bitmap barcode) {
                // The decoded text is trimmed so that leading or trailing whitespace does not
                // break the http/https prefix test.
                handleResult(qrCode.trim());
            }

            @Override
            public void onCameraError(Exception e) {
                // Camera failures only show a toast; the activity stays open.
                QRCodeActivity.this.showToast(QRCodeActivity.this.getString(R.string.camera_error_tip));
            }

            @Override
            public void onCameraCheckError(Exception e) {
                QRCodeActivity.this.showToast(QRCodeActivity.this.getString(R.string.camera_error_check_tip));
            }
        });

        showScanHint();
    }

    private void showScanHint() {
        captureFragment.setScanInfo(getString(R.string.scan_qc_info));
    }

    /**
     * Routes a decoded string. Plugins get the first chance at http and https links, then the
     * open-link dialog. Every other string goes straight to the illegal-code dialog.
     */
    public void handleResult(final String qrcode) {
        Logger.log("qrcode:" + qrcode);
        if (qrcode.startsWith("http://") || qrcode.startsWith("https://")) {
            Uri uri = Uri.parse(qrcode);
            // The payload for plugins is the URL's "data" query parameter, which is null when the
            // link has none.
            String data = uri.getQueryParameter("data");
            if (tryHandleByPlugin(qrcode, data)) {
                return;
            }
            // The dialog message is the localized label followed by the raw link on the next line.
            final String finalResult = getString(R.string.web_access_address) + "\n" + qrcode;

            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new MessageDialog(QRCodeActivity.this);
            dialog.setMessage(finalResult);
            dialog.setRightButton(getString(R.string.web_access), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qrcode));
                    try {
                        // If no app can open the link, the exception is caught and the activity
                        // stays on the dialog instead of finishing.
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining or cancelling resumes the camera preview after 500 ms so scanning
                    // can go on.
                    delayRestartScan(500);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    delayRestartScan(500);
                }
            });
            dialog.show();

        } else {
            showIllegalQrDialog(qrcode);
        }
    }

    /**
     * Returns true only when a plugin whose supportList contains the parsed DeviceType accepts the
     * payload in handleQRCode. Any parsing failure returns false, whether the data is null, not
     * JSON, or has a non-numeric field, and the caller then falls back to the web dialog.
     */
    private boolean tryHandleByPlugin(String qrcode, String data) {
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(this).getPlatformPlugins();
        try {
            DeviceType deviceTypeV2 = new DeviceType();
            JSONObject jsonObject = new JSONObject(data);
            // optString returns "" for a missing key, which maps to 0. For example
            // {"deviceType":"3"} gives type 3 and module 0. A numeric JSON value such as 3 is read
            // the same way, because optString turns it into text.
            int deviceType = TextUtils.isEmpty(jsonObject.optString("deviceType")) ? 0 : Integer.valueOf(jsonObject.optString("deviceType"));
            deviceTypeV2.setModule(TextUtils.isEmpty(jsonObject.optString("deviceModel")) ? 0 : Integer.valueOf(jsonObject.optString("deviceModel")));
            deviceTypeV2.setType(deviceType);
            if (plugins != null && plugins.size() > 0) {
                for (IPlatformPlugin p : plugins.values()) {
                    // The match relies on the contains check in supportList, so it depends on how
                    // DeviceType instances compare.
                    if (p.supportList().contains(deviceTypeV2)) {
                        // A plugin that returns false lets the loop try the next supporting
                        // plugin. A plugin that accepts the payload can call the action later to
                        // resume scanning after 500 ms.
                        if (p.handleQRCode(this, data, new ThrowingAction() {
                            @Override
                            public void run() throws Exception {
                                delayRestartScan(500);
                            }
                        })) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every exception counts as "not handled by a plugin".
            return false;
        }
        return false;
    }

    /**
     * The left button finishes the activity. The right button and cancelling both resume scanning
     * after 500 ms.
     */
    public void showIllegalQrDialog(final String qrcode) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new MessageDialog(QRCodeActivity.this);
        // The scanned text fills the placeholder in the illegal_qrcode format string.
        dialog.setMessage(getString(R.string.illegal_qrcode, qrcode));
        String goBackStr = getString(R.string.goback);
        dialog.setLeftButton(goBackStr, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String retryStr = getString(R.string.retry);
        dialog.setRightButton(retryStr, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delayRestartScan(500);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                delayRestartScan(500);
            }
        });
        dialog.show();
    }

    /**
     * Safe to call before the capture starts or after destroy, because it does nothing while the
     * fragment is null.
     */
    public void delayRestartScan(long delay) {
        if (captureFragment != null) {
            captureFragment.restartPreviewAfterDelay(delay);
        }
    }
}
