/*
 * Signs a user in with an account and a one-time verification code instead of a password.
 * initViews attaches two text watchers that enable the login button only while both fields hold
 * text, and sends button clicks to onClick. A code request starts the shared 60-second
 * QuickLoginVerifyTimer, which locks the send button and is rolled back if the request fails. A
 * login request shows the loading dialog and, on success, passes the token to onLoginSucceeded,
 * which stores it, checks for an app update and opens the next screen. onDestroy cancels the timer
 * so no tick reaches the views after the activity is gone.
 */
package com.mibetro.midrive.app.ui.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.MobileLogin;
import com.mibetro.midrive.app.account.VerifyCodeRequest;
import com.mibetro.midrive.app.config.OtaUpdateChecker;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

public class QuickLoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText accountEdit;
    private EditText verificationCodeEdit;
    private TextView verificationButton;
    private TextView loginButton;
    private TextView verifyHelpView;
    private UserTokenStore sessionManager;
    /**
     * A single timer is created in onCreate and shared by the click handler, both request
     * callbacks and onDestroy.
     */
    private QuickLoginVerifyTimer verifyTimer;
    private View titleContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        // 60,000 ms in total with a 1,000 ms tick, so the send button counts down about once a
        // second for one minute.
        verifyTimer = new QuickLoginVerifyTimer(60 * 1000, 1000);
        sessionManager = UserTokenStore.getInstance(this);
        // The layout must be set before initViews, because findViewById returns null until then
        // and the listener calls would throw.
        setContentView(R.layout.activity_quick_login);
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (verifyTimer != null) {
            verifyTimer.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {
        titleContainer = findViewById(R.id.title_content);
        accountEdit = (EditText) findViewById(R.id.account);
        verificationCodeEdit = (EditText) findViewById(R.id.verification_code);
        verificationButton = (TextView) findViewById(R.id.verification_button);
        loginButton = (TextView) findViewById(R.id.login_button);
        verifyHelpView = (TextView) findViewById(R.id.verify_help);

        // The back view is optional in the layout, so the listener is only attached when it
        // exists; it behaves like the system back key.
        View backupView = findViewById(R.id.backup);
        if (backupView != null){
            backupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both watchers run the same test, so an edit to either field re-checks the pair;
                // for example, clearing the code while the account still holds text disables
                // login.
                if (accountEdit.length() == 0 || verificationCodeEdit.length() == 0) {
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setEnabled(true);
                }
            }
        });

        verificationCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (accountEdit.length() == 0 || verificationCodeEdit.length() == 0) {
                    loginButton.setEnabled(false);
                } else {
                    loginButton.setEnabled(true);
                }
            }
        });

        loginButton.setOnClickListener(this);
        verificationButton.setOnClickListener(this);
        verifyHelpView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that come too soon after the previous one are dropped before any field is read.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        String account = accountEdit.getText().toString();
        String verify = verificationCodeEdit.getText().toString();

        if (v.getId() == R.id.login_button) {
            hideKeyboard();
            // Only the value 2 from AppUtils.checkAccountType is accepted; any other value stops
            // with a toast before a request is sent.
            int type = AppUtils.checkAccountType(account);
            if (type != 2) {
                showToast(getString(R.string.login_quick_account_not_match));
                return;
            }

            // The dialog is shown before the request and hidden in both callbacks; cancelling it
            // finishes this activity (see showLoadingDialog).
            showLoading();
            MobileLogin login = new MobileLogin(this, new ResultCallback<UserToken>() {
                @Override
                public void onSuccess(UserToken data) {
                    hideLoadingDialog();
                    onLoginSucceeded(data);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    hideLoadingDialog();
                    showToast(msg);
                }
            });

            login.loginByMobile(account, verify);
        } else if (v.getId() == R.id.verification_button) {
            // The empty check is done here because the send button, unlike login, is not enabled
            // or disabled by the text watchers.
            if (TextUtils.isEmpty(account)) {
                showToast(getString(R.string.login_quick_account_empty));
                return;
            }
            int type = AppUtils.checkAccountType(account);
            if (type != 2) {
                showToast(getString(R.string.login_quick_account_not_match));
                return;
            }
            // The timer starts before the request so the button locks at once; onError cancels it
            // and restores the button by hand, because a cancelled CountDownTimer never calls
            // onFinish.
            verifyTimer.start();
            VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    // On success only the focus moves to the code field; the returned string is
                    // just logged.
                    verificationCodeEdit.requestFocus();
                    Logger.debug(data);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    verifyTimer.cancel();
                    verificationButton.setEnabled(true);
                    verificationButton.setText(R.string.account_send_verify);
                    showToast(msg);
                }
            });
            verifyCodeRequest.requestVerifyCode(account);

        } else if (v.getId() == R.id.verify_help) {
            CommonUtils.startActivity(this, VerifyHelpActivity.class, null);
        }
    }

    /**
     * 键盘隐藏
     */
    public void hideKeyboard() {
        // The keyboard is hidden only through whichever of the two fields has focus; if neither
        // has focus nothing happens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (accountEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
        }
        if (verificationCodeEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(verificationCodeEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void showLoading() {
        showLoadingDialog(null);
    }

    @Override
    public void showLoadingDialog(String msg) {
        // Any earlier dialog is dismissed first, so at most one dialog is referenced; cancelling
        // the new one (for example with back) finishes the whole activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CircleProgressDialog(this);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        if (!TextUtils.isEmpty(msg)) {
            loadingDialog.setMessage(msg);
        }
        loadingDialog.show();
    }

    @Override
    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Holds the dialog currently shown, or null when none is showing.
     */
    CircleProgressDialog loadingDialog;

    public void onLoginSucceeded(UserToken userToken) {
        // The result is set before navigating, so a caller that started this activity for a result
        // gets RESULT_OK.
        setResult(RESULT_OK);
        sessionManager.saveUserToken(userToken);
        OtaUpdateChecker checker = new OtaUpdateChecker(this);
        checker.checkAppOta();
        // When the "car" feature is supported and the guide status is not 1, the guide opens and
        // this activity stays open; otherwise the main screen opens, the finish broadcast naming
        // LoginActivity is sent and this activity finishes.
        if (AppUtils.isFeatureSupported(this, "car") && userToken.getGuideStatus() != 1) {
            CommonUtils.startActivity(this, GuideActivity.class, null);
        } else {
            CommonUtils.startActivity(this, MainActivity.class, null);
            BaseProjectActivity.sendFinishActivityBroadcast(this, true, LoginActivity.class.getName());
            finish();
        }
    }

    /**
     * Declared as an inner class so its callbacks can reach verificationButton and getString of
     * the enclosing activity.
     */
    class QuickLoginVerifyTimer extends CountDownTimer {
        public QuickLoginVerifyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            verificationButton.setEnabled(true);
            verificationButton.setText(R.string.account_send_verify);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            verificationButton.setEnabled(false);
            // Integer division truncates, for example 42,300 ms left shows 42; the value is passed
            // to the format string as text.
            verificationButton.setText(getString(R.string.account_verify_timer,"" + millisUntilFinished / 1000));
        }
    }
}
