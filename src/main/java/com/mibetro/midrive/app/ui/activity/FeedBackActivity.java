/*
 * Collects feedback text, a contact and a chosen device, then sends them through FeedbackService.
 * When the device names a plugin, that plugin is looked up in the platform plugin map to add
 * channel, version and module. The device is picked in FeedBackDevicesActivity and comes back
 * through onActivityResult. Each text or device change rechecks whether submit is enabled. Two
 * hidden gestures share one five-slot tap-time buffer: five quick taps on the blank title-bar
 * button upload cached midrive.log files one by one, and five on the size label put the push token
 * into the content box.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.account.FeedbackService;
import com.mibetro.midrive.app.api.resource.LogUploadService;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.IPusher;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the device picker, matched in onActivityResult.
     */
    private final static int REQUEST_SELECT_DEVICE = 1;

    /**
     * Used only by the remaining-characters label; for example, 120 typed characters show 380.
     */
    private final int maxLength = 500;

    private EditText contentEdit;
    private TextView sizeText;
    private EditText contactEdit;
    private TextView submitButton;
    private PlatformDevice selectedDevice;
    private View deviceView;
    private TextView deviceNameText;

    private InputMethodManager inputMethodManager;

    private Map<String, IPlatformPlugin> pluginMap;

    /**
     * Uptime of the last five taps, oldest at index 0. Both hidden gestures write here, so taps on
     * the two targets count together.
     */
    long clickTimes[] = new long[5];

    /**
     * Filled by collectLogFiles and walked by uploadLogFiles.
     */
    private List<File> logFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The next button gets a blank label and this activity as listener; onClick treats
        // title_bar_next taps as the log-upload gesture.
        setNextButton("  ", this);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.setting_feedback);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Keyed by the value returned from PlatformDevice.getPlugin, which submit uses for the
        // lookup.
        pluginMap = MiDrive.getInstance(this).getPlatformPlugins();
        initViews();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_DEVICE && resultCode == RESULT_OK) {
            // The picker returns its choice under the same EXTRA_DEVICE key that was used to send
            // the current one.
            selectedDevice = data.getParcelableExtra(FeedBackDevicesActivity.EXTRA_DEVICE);
            showSelectedDevice();
        }
    }

    /**
     * Checks run in order (content, contact, device), and only the first failure is reported. A
     * missing device returns without a toast, since updateSubmitState already keeps the button
     * disabled in that case.
     */
    public void submit() {
        String content = contentEdit.getText().toString();
        String contact = contactEdit.getText().toString();

        if (TextUtils.isEmpty(content.trim())) {
            showToast(getString(R.string.setting_feedback_content_empty));
            return;
        }
        if (TextUtils.isEmpty(contact.trim())) {
            showToast(getString(R.string.setting_feedback_contact_empty));
            return;
        }
        if (selectedDevice == null) {
            return;
        }

        // The loading dialog stays up until one of the callbacks below hides it.
        showLoading();

        FeedbackService feedbackService = new FeedbackService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean rs) {
                hideLoadingDialog();
                showToast(getString(R.string.setting_feedback_success));
                // On success the screen closes, so the entered text is not kept.
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        });

        // A device with no plugin sends only contact and text. Otherwise the plugin supplies
        // channel, version and module, and the device supplies its id.
        if (selectedDevice.getPlugin() == null) {
            feedbackService.sendFeedback(contact, content);
        } else {
            IPlatformPlugin plugin = pluginMap.get(selectedDevice.getPlugin());
            feedbackService.sendFeedbackDetailed(contact, content, plugin.getDeviceChannel(selectedDevice), selectedDevice.getDeviceId(),
                    plugin.getDeviceVersion(selectedDevice), plugin.getDeviceModule(selectedDevice));
        }

    }

    private void initViews() {
        contentEdit = (EditText) findViewById(R.id.feedback_content);
        sizeText = (TextView) findViewById(R.id.max_size);
        // The label starts at the full 500 because both fields are empty.
        sizeText.setText(getString(R.string.setting_feedback_contact_label, maxLength));
        sizeText.setOnClickListener(this);

        contactEdit = (EditText) findViewById(R.id.feedback_contact);
        deviceView = findViewById(R.id.device);
        deviceNameText = (TextView) findViewById(R.id.device_name);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = contentEdit.getText().toString();
                // Recomputed from the whole text on every change rather than from the change
                // counts.
                sizeText.setText(getString(R.string.setting_feedback_contact_label, maxLength - content.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Content edits can change whether submit is allowed.
                updateSubmitState();
            }
        });
        contactEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Contact edits recheck the submit state the same way.
                updateSubmitState();
            }
        });
        submitButton = (TextView) findViewById(R.id.btn_commit);
        submitButton.setOnClickListener(this);
        deviceView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_commit) {
            // Hides the keyboard of whichever field holds focus before submitting, so the toast or
            // loading dialog is not covered.
            if (contentEdit.hasFocus()) {
                inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
            } else if (contactEdit.hasFocus()) {
                inputMethodManager.hideSoftInputFromWindow(contactEdit.getWindowToken(), 0);
            }
            submit();

        } else if (v.getId() == R.id.title_bar_next) {
            // Shifts the buffer left, dropping the oldest tap, then stores the current time in the
            // last slot.
            System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
            clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
            // Triggers when the oldest of the five taps is at most 3000 ms old. For example, taps
            // at 10000, 10400, 10800, 11200 and 11600 give 10000 ≥ 8600, so it fires.
            if (clickTimes[0] >= (SystemClock.uptimeMillis() - 3000)) {
                // collectLogFiles appends to this same list, so clearing first keeps files from an
                // earlier run from being listed twice.
                logFiles.clear();
                logFiles = collectLogFiles();
                if (null != logFiles && logFiles.size() > 0) {
                    showLoadingDialog(getString(R.string.setting_upload_logfile_start));
                    // Starts the upload chain at the first file; each success continues with the
                    // next one.
                    uploadLogFiles(logFiles, 0);
                } else {
                    showToast(getString(R.string.setting_upload_logfile_empty));
                }
                // Zeroing the buffer means the next trigger needs five fresh taps.
                for (int index = 0; index < clickTimes.length; index++) {
                    clickTimes[index] = 0;
                }
            }
        } else if (v.getId() == R.id.device) {
            Intent intent = new Intent(this, FeedBackDevicesActivity.class);
            // Passes the current choice so the picker starts from it (null on the first visit).
            intent.putExtra(FeedBackDevicesActivity.EXTRA_DEVICE, selectedDevice);
            startActivityForResult(intent, REQUEST_SELECT_DEVICE);
        } else if (v.getId() ==  R.id.max_size) {
            System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
            clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
            // Same five-taps-in-3000-ms test as the log gesture, on the same buffer.
            if (clickTimes[0] >= (SystemClock.uptimeMillis() - 3000)) {
                IPusher pusher = MiDrive.getInstance(this).getPusher();
                if (pusher != null && !TextUtils.isEmpty(pusher.getDeviceToken())) {
                    // Replaces any typed content with the token.
                    contentEdit.setText(pusher.getDeviceToken());
                }
                for (int index = 0; index < clickTimes.length; index++) {
                    clickTimes[index] = 0;
                }
            }
        }
    }

    /**
     * Writes an empty name when no device is chosen, then rechecks submit.
     */
    private void showSelectedDevice() {
        if (selectedDevice != null) {
            deviceNameText.setText(selectedDevice.getName());
        } else {
            deviceNameText.setText("");
        }

        updateSubmitState();
    }

    /**
     * Enables submit only with a device and non-blank content and contact. Whitespace-only text
     * counts as empty, matching the checks in submit.
     */
    private void updateSubmitState() {
        String content = contentEdit.getText().toString();
        String contact = contactEdit.getText().toString();
        if (selectedDevice == null
                || TextUtils.isEmpty(content.trim())
                || TextUtils.isEmpty(contact.trim())) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    private List<File> collectLogFiles() {
        // listFiles gives null when the folder is not a directory or cannot be read; the list is
        // then returned unchanged.
        File folderFile = CommonUtils.getDiskCacheDir(this, ApiPaths.LOG_DIR);
        File[] logFileArr = folderFile.listFiles();
        if (null != logFileArr && logFileArr.length > 0) {
            for (File logFile : logFileArr) {
                // Skips directories and zero-length files. Any name containing "midrive.log" is
                // taken, so "midrive.log.1" is included as well.
                if (logFile.length() <= 0
                        || !logFile.isFile())
                    continue;
                if (logFile.getName().contains("midrive.log")) {
                    logFiles.add(logFile);
                }
            }
        }
        return logFiles;
    }

    /**
     * Uploads files one at a time by calling itself from each success callback with index + 1.
     * Passing the last index ends the run with a success toast. The first error hides the dialog
     * and stops, so later files are not sent. The caller only starts it with a non-empty list.
     */
    private void uploadLogFiles(final List<File> files, final int index) {
        if (files.size() <= 0) {
            return;
        }
        if (index >= files.size()) {
            hideLoadingDialog();
            showToast(getString(R.string.setting_upload_logfile_success));
            return;
        }

        File file = files.get(index);
        LogUploadService uploadService = new LogUploadService(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String value) {
                uploadLogFiles(files, index + 1);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                hideLoadingDialog();
                showToast(getString(R.string.setting_upload_logfile_fail));
            }
        });
        uploadService.uploadFile(file);
    }
}
