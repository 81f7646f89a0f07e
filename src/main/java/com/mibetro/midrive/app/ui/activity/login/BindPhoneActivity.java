/*
 * Binds a phone number to an account that arrives with an access token in the intent. The user
 * requests a verification code for a valid number, which starts a 60-second cooldown on the send
 * button. The user then logs in with the number, the code and the token. If the returned token
 * reports an existing older account, the user must confirm a replacement, which updates the
 * account ID with the same token before continuing. On success the token is saved, an app update
 * check runs, and the user is sent to the guide or the main screen.
 */
package com.mibetro.midrive.app.ui.activity.login;

import android.content.Context;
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
import com.mibetro.midrive.app.account.XiaomiIdService;
import com.mibetro.midrive.app.config.OtaUpdateChecker;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener{

    private UserTokenStore userManager;

    private EditText accountInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView loginButton;
    private TextView verifyHelpView;

    /**
     * Token taken from the launching intent, null when the extra is absent. It is sent both with
     * the login and with the replacement request.
     */
    private String xiaomiAccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        hideTitleBar();
        userManager = UserTokenStore.getInstance(this);
        setupViews();
        // Sets up a 60-second cooldown that ticks once a second. It is created in onCreate, before
        // any click handler can use it.
        sendCodeTimer = new SendCodeTimer(60 * 1000, 1000);
        xiaomiAccessToken = getIntent().getStringExtra("xiaomiAccessToken");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops pending ticks from touching this activity's views after
        // destruction.
        if (sendCodeTimer != null) {
            sendCodeTimer.cancel();
        }
        super.onDestroy();
    }

    public void setupViews() {

        View backupView = findViewById(R.id.backup);
        // The back view is optional in the layout; when it is present, it acts like the system
        // back key.
        if (backupView != null) {
            backupView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        accountInput = findViewById(R.id.account);
        codeInput = findViewById(R.id.verification_code);
        sendCodeButton = findViewById(R.id.verification_button);
        loginButton = findViewById(R.id.login_button);
        verifyHelpView = findViewById(R.id.verify_help);

        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Login is enabled only while both fields are non-empty. The code watcher applies
                // the same rule, so editing either field re-checks it.
                if (accountInput.length() != 0 && codeInput.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (accountInput.length() != 0 && codeInput.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loginButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        verifyHelpView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dashes are stripped before the type check and the requests; for example, 12-34-56
        // becomes 123456.
        String account = accountInput.getText().toString().replaceAll("-", "");
        String code = codeInput.getText().toString();
        if (v.getId() == R.id.login_button) {
            hideKeyboard();
            // Only an account type of 2 passes; anything else shows the invalid-number message and
            // sends no request.
            if (AppUtils.checkAccountType(account) != 2) {
                showToastDialog(getString(R.string.bind_phone_illegal));
                return;
            }
            showLoading();
            new MobileLogin(this, new ResultCallback<UserToken>() {

                @Override
                public void onSuccess(UserToken res) {
                    hideLoadingDialog();
                    UserToken creUserToken = res;
                    // When the token flags an existing older account, nothing is saved until the
                    // user confirms the replacement.
                    if (creUserToken.isXiaomiOldAccountExist()) {
                        showReplaceDialog(creUserToken);
                    } else {
                        onBindSuccess(creUserToken);
                    }
                }

                @Override
                public void onError(int err, String msg) {
                    hideLoadingDialog();
                    // This error code gets a dedicated local message; other errors show the server
                    // text.
                    if (err == 5002001){
                        showToastDialog(getString(R.string.bind_phone_used_by_xiaomi));
                    } else {
                        showToastDialog(msg);
                    }
                }
            }).loginByXiaomiToken(account, code, xiaomiAccessToken);
        } else if (v.getId() == R.id.verification_button) {
            if (TextUtils.isEmpty(account)) {
                showToastDialog(getString(R.string.bind_phone_empty));
                return;
            } else {
                if (AppUtils.checkAccountType(account) != 2) {
                    showToastDialog(getString(R.string.bind_phone_illegal));
                    return;
                } else {
                    // The timer starts before the request, so its ticks disable the button and
                    // block repeat sends while the request is in flight.
                    sendCodeTimer.start();
                    new VerifyCodeRequest(this, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            codeInput.requestFocus();
                            Logger.log(result);
                        }

                        @Override
                        public void onError(int err, String msg) {
                            // cancel() does not call onFinish, so the button and its label are
                            // reset here by hand.
                            sendCodeTimer.cancel();
                            sendCodeButton.setEnabled(true);
                            sendCodeButton.setText(R.string.account_send_verify);
                            showToastDialog(msg);
                        }
                    }).requestVerifyCode(account);
                }

            }

        } else if (v.getId() == R.id.verify_help) {
            CommonUtils.startActivity(this, VerifyHelpActivity.class, null);
        }

    }


    /**
     * Cancel only dismisses the dialog, leaving the user on this screen with nothing saved.
     * Confirm continues with the token returned by the login.
     */
    private void showReplaceDialog(UserToken creUserToken) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(BindPhoneActivity.this.getResources().getString(R.string.bind_phone_replace_message));
        dialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                confirmReplace(creUserToken);
            }
        });
        dialog.show();
    }

    /**
     * The login token is passed on only after the ID update succeeds. On error it is dropped and
     * the message is shown.
     */
    private void confirmReplace(UserToken creUserToken) {
        showLoading();
        new XiaomiIdService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                onBindSuccess(creUserToken);
            }

            @Override
            public void onError(int err, String msg) {
                hideLoadingDialog();
                showToastDialog(msg);
            }
        }).updateXiaomiId(xiaomiAccessToken);

    }

    public void onBindSuccess(UserToken creUserToken) {
        // The result is set and the token saved before any navigation, so the next screen sees the
        // signed-in user.
        setResult(RESULT_OK);
        userManager.saveUserToken(creUserToken);
        new OtaUpdateChecker(this).checkAppOta();
        // With the car feature and a guide status other than 1, the guide opens and this screen
        // stays. Otherwise the main screen opens, a broadcast asks the login screen to finish, and
        // this screen finishes.
        if (AppUtils.isFeatureSupported(this, "car")){
            if (creUserToken.getGuideStatus() != 1) {
                CommonUtils.startActivity(this, GuideActivity.class, null);
            } else {
                CommonUtils.startActivity(this, MainActivity.class, null);
                BaseProjectActivity.sendFinishActivityBroadcast(this, true, LoginActivity.class.getName());
                this.finish();
            }
        }else {
            CommonUtils.startActivity(this, MainActivity.class, null);
            BaseProjectActivity.sendFinishActivityBroadcast(this, true, LoginActivity.class.getName());
            this.finish();
        }
    }

    public void hideKeyboard() {
        // The keyboard is dismissed for each field only when that field has focus, using the
        // field's own window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (accountInput.hasFocus()) {
            imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        }
        if (codeInput.hasFocus()) {
            imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        }
    }

    /**
     * Package-private field shared by onCreate, onClick, the request error path and onDestroy.
     */
    SendCodeTimer sendCodeTimer;

    class SendCodeTimer extends CountDownTimer {

        public SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables sending only if a number is still entered, then restores the button
            // label.
            if (accountInput.length() != 0) {
                sendCodeButton.setEnabled(true);
            } else {
                sendCodeButton.setEnabled(false);
            }
            sendCodeButton.setText(R.string.account_send_verify);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setEnabled(false);
            // Integer division truncates the seconds; for example, 59,400 ms remaining displays as
            // 59.
            sendCodeButton.setText(getString(R.string.account_verify_timer, millisUntilFinished / 1000 + ""));
        }
    }

}
