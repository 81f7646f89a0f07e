/*
 * Shows the state of an account data export, lets the user request a new export, refresh it or
 * copy its download link, and closes the account after a confirmation. onCreate binds the views
 * and calls requestDataDownload. Each service callback hides the loading dialog, then either
 * passes the returned AccountDataDownload to showAccountData or shows the error message as a
 * toast. showAccountData stores the record in accountData, whose status decides whether the next
 * refresh queries the export again or renews its download URL.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.datasecurity.AccountDataDownloadService;
import com.mibetro.midrive.app.api.datasecurity.CloseAccountService;
import com.mibetro.midrive.app.api.datasecurity.CreateAccountDataDownloadService;
import com.mibetro.midrive.app.api.datasecurity.RefreshDownloadUrlService;
import com.mibetro.midrive.app.model.AccountDataDownload;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;

public class UserRightCenterActivity extends BaseActivity implements View.OnClickListener {

    private TextView downloadButton;
    private TextView deleteButton;
    private View currentDataView;
    private TextView dataDetailText;
    private View dataTipView;
    private View refreshView;

    /**
     * Null until the first response arrives; requestDataDownload reads its status to choose a
     * service.
     */
    private AccountDataDownload accountData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_right_center);
        setTitle(R.string.user_right_center);

        // Views and listeners must be bound first, because the callbacks started by requestDataDownload
        // write to them.
        initViews();
        requestDataDownload();
    }

    private void initViews() {
        downloadButton = (TextView) findViewById(R.id.download);
        deleteButton = (TextView) findViewById(R.id.delete);

        currentDataView = findViewById(R.id.current_data);
        dataDetailText = (TextView) findViewById(R.id.data_detail);
        dataTipView = findViewById(R.id.data_tip);
        refreshView = findViewById(R.id.refresh);

        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        refreshView.setOnClickListener(this);
    }

    private void requestDataDownload() {
        showLoading();
        // One callback serves both services, so either response is shown through showAccountData.
        ResultCallback<AccountDataDownload> callback = new ResultCallback<AccountDataDownload>() {
            @Override
            public void onSuccess(AccountDataDownload accountDataDownload) {
                hideLoadingDialog();
                showAccountData(accountDataDownload);
            }

            @Override
            public void onError(int i, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        };
        // Status 1 means the data package is still being created
        if(accountData==null || accountData.getStatus()==null || accountData.getStatus()==1) {
            new AccountDataDownloadService(this, callback).requestAccountDataDownload();
        }else{
            // With any other status, such as 2, the refresh asks for a renewed download URL
            // instead of the record itself.
            new RefreshDownloadUrlService(this, callback).requestRefreshDownloadUrl();
        }
    }

    public void showAccountData(AccountDataDownload accountDataDownload) {
        this.accountData = accountDataDownload;
        // A null record or status, or status 3, counts as having no export: the data area and
        // refresh control are hidden and a new export can be requested.
        if(accountDataDownload==null || accountDataDownload.getStatus()==null || accountDataDownload.getStatus()==3){
            currentDataView.setVisibility(View.GONE);
            refreshView.setVisibility(View.GONE);
            downloadButton.setEnabled(true);
        }else{
            currentDataView.setVisibility(View.VISIBLE);
            // While the export is being created, the text is centered and cannot be copied. The
            // tip is hidden but keeps its space, and the download button is disabled so a second
            // export cannot be started.
            if(accountDataDownload.getStatus()==1){
                dataDetailText.setText(R.string.user_right_center_creating);
                dataDetailText.setGravity(Gravity.CENTER);
                dataDetailText.setOnLongClickListener(null);
                refreshView.setVisibility(View.VISIBLE);
                dataTipView.setVisibility(View.INVISIBLE);
                downloadButton.setEnabled(false);
            }else{
                dataDetailText.setText(R.string.user_right_center_creating);
                dataDetailText.setGravity(Gravity.CENTER_VERTICAL);
                // The link replaces the text set two lines above, and long-pressing it copies the
                // link.
                dataDetailText.setText(accountDataDownload.getDownloadUrl());
                dataDetailText.setOnLongClickListener(copyListener);
                refreshView.setVisibility(View.VISIBLE);
                dataTipView.setVisibility(View.VISIBLE);
                downloadButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id, since one listener serves all three clickable views.
        if(v.getId()==R.id.download) {
            createAccountData();
        }else if(v.getId()==R.id.delete) {
            MessageDialog d = new MessageDialog(UserRightCenterActivity.this);
            d.setTitle(getString(R.string.user_right_center_del_alert_title));
            d.setMessage(getString(R.string.user_right_center_del_alert_message), Gravity.START | Gravity.TOP);
            // Deletion runs only from the red right button. The left button has no action
            // attached.
            d.setRightButton(getString(R.string.user_right_center_del_alert_del), R.color.dialog_btn_text_red, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAccountData();
                }
            });
            d.setLeftButton(getString(R.string.cancel), R.color.dialog_btn_text, null);
            d.show();
        }else if(v.getId()==R.id.refresh) {
            requestDataDownload();
        }
    }

    private void createAccountData() {
        showLoading();
        new CreateAccountDataDownloadService(this, new ResultCallback<AccountDataDownload>() {
            @Override
            public void onSuccess(AccountDataDownload adDownload) {
                hideLoadingDialog();
                showAccountData(adDownload);
            }

            @Override
            public void onError(int i, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        }).requestCreateAccountDataDownload();
    }

    private void deleteAccountData() {
        showLoading();
        new CloseAccountService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                hideLoadingDialog();
                // Once the account is closed, the application's onAppStart is run instead of
                // returning to this screen.
                BaseApplication.fromContext(UserRightCenterActivity.this).onAppStart();
            }

            @Override
            public void onError(int i, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        }).requestCloseAccount();
    }

    /**
     * Copies whatever dataDetailText shows. This is the download link, because only the link
     * branch of showAccountData installs this listener. Returning true consumes the long press.
     */
    View.OnLongClickListener copyListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", dataDetailText.getText());
            clipboard.setPrimaryClip(clip);
            showToast(getString(R.string.user_right_center_copied));
            return true;
        }
    };
}
