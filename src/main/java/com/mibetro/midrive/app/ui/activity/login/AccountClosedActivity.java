/*
 * Screen shown for an account that is pending deletion: it renders the deletion time and offers to
 * cancel the deletion or to log out. The time comes from the intent extra, from saved state on
 * recreation, or from onNewIntent, and each path ends in initViews. Cancel and quit each show a
 * loading dialog, call a service and, on success, return to the login screen. Back navigation does
 * nothing, so one of these actions is the way out.
 */
package com.mibetro.midrive.app.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.Logout;
import com.mibetro.midrive.app.api.datasecurity.CloseAccountCancelService;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;

import java.text.SimpleDateFormat;

public class AccountClosedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra and saved-state key for the deletion time, in epoch milliseconds.
     */
    public static final String EXTRA_DELETE_TIME = "delete_time";
    private long deleteTime;
    private SimpleDateFormat dateFormat;
    private MessageDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_closed);
        setTitle(R.string.account_closed);
        hideReturnButton();
        dateFormat = new SimpleDateFormat(getString(R.string.urgent_video_year_format));
        if (savedInstanceState != null) {
            // On recreation the saved value wins, so the time shown earlier is kept. When the
            // extra is missing, the time falls back to the current time.
            deleteTime = savedInstanceState.getLong(EXTRA_DELETE_TIME);
        } else {
            deleteTime = getIntent().getLongExtra(EXTRA_DELETE_TIME, System.currentTimeMillis());
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field is saved rather than the intent, so a time delivered through onNewIntent
        // survives recreation.
        outState.putLong(EXTRA_DELETE_TIME, deleteTime);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance re-reads the extra and re-renders, but the activity's own intent is
        // not replaced.
        deleteTime = intent.getLongExtra(EXTRA_DELETE_TIME, System.currentTimeMillis());
        initViews();
    }

    private void showClosingAlert() {
        // A new dialog is built only when none is showing, so repeated error callbacks do not
        // stack alerts. It cannot be cancelled, which leaves its single button, leading to login,
        // as the way out.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new MessageDialog(this);
            alertDialog.setTitle(getString(R.string.account_closed_doing_alert_title));
            alertDialog.setMessage(getString(R.string.account_closed_doing_alert_message), Gravity.START | Gravity.TOP);
            alertDialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserTokenStore.getInstance(AccountClosedActivity.this).gotoLogin();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    private void initViews() {
        TextView title = findViewById(R.id.title);
        TextView message = findViewById(R.id.message);
        // SimpleDateFormat.format accepts the long as a Number and formats it as a date. The same
        // text fills both the title and the message templates.
        String deleteTimeText = dateFormat.format(deleteTime);
        title.setText(getString(R.string.account_closed_title, deleteTimeText));
        message.setText(getString(R.string.account_closed_message, deleteTimeText));
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.quit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            cancelDeletion();
        } else if (v.getId() == R.id.quit) {
            requestQuit();
        }
    }

    private void requestQuit() {
        // Each callback hides the loading dialog before it acts on the result.
        showLoading();
        new Logout(this, new ResultCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean res) {
                hideLoadingDialog();
                UserTokenStore.getInstance(AccountClosedActivity.this).gotoLogin();
            }

            @Override
            public void onError(int err, String msg) {
                hideLoadingDialog();
                showToastDialog(msg);
            }
        }).logout();
    }

    private void cancelDeletion() {
        showLoading();
        new CloseAccountCancelService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                UserTokenStore.getInstance(AccountClosedActivity.this).gotoLogin();
            }

            @Override
            public void onError(int errorCode, String msg) {
                hideLoadingDialog();
                // This one error code shows the blocking alert; every other error shows the server
                // message as a toast.
                if (errorCode == 5003001){
                    showClosingAlert();
                }else {
                    showToastDialog(msg);
                }
            }
        }).requestCancelCloseAccount();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored on this screen.
    }
}
