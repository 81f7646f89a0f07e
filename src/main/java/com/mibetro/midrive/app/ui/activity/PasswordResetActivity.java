/*
 * Lets the signed-in user set or reset a password with a verification code sent to their mobile
 * number or email. The mobile and email come from the launching intent, or from the saved bundle
 * after recreation. A non-empty mobile wins over the email for display and for both requests. Text
 * watchers decide when the submit button is enabled. Tapping send starts a 60-second countdown
 * that locks the send button. Submit checks the passwords locally before calling ChangePassword
 * behind a progress dialog, and cancelling that dialog closes the screen.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.ChangePassword;
import com.mibetro.midrive.app.account.SendUserVerifyCode;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.DBAccountUser;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.login.VerifyHelpActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

/**
 * Acts as the single text watcher for all three inputs and the single click listener for the send,
 * submit and help buttons, so afterTextChanged and onClick work from shared fields rather than
 * per-view listeners.
 */
public class PasswordResetActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_EMAIL = "email";
    /**
     * At most one loading dialog is held at a time; showLoadingDialog dismisses any existing one
     * before creating another, and hideLoadingDialog nulls the field.
     */
    CircleProgressDialog progressDialog;
    // UI references
    private TextView accountText;
    private EditText verificationCodeInput;
    private TextView verificationButton;
    private EditText passwordInput;
    private EditText passwordAgainInput;
    private TextView submitButton;
    private TextView verifyHelpButton;
    private VerifyCountDownTimer countDownTimer;
    /**
     * Only one of mobile and email is used at a time: a non-empty mobile takes precedence
     * everywhere, and email is the fallback even when it is null.
     */
    private String mobile;
    private String email;
    /**
     * Read once in onCreate; a non-empty stored password selects the reset title and hint,
     * otherwise the set-password ones.
     */
    private DBAccountUser accountUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch reads the intent extras, while recreation reads the bundle written by
        // onSaveInstanceState, so both paths must use the same KEY_ constants.
        if(savedInstanceState == null){
            mobile = getIntent().getStringExtra(KEY_MOBILE);
            email = getIntent().getStringExtra(KEY_EMAIL);
        } else {
            mobile = savedInstanceState.getString(KEY_MOBILE);
            email = savedInstanceState.getString(KEY_EMAIL);
        }

        // 60,000 ms in total with 1,000 ms ticks, so the send button counts down in whole seconds
        // before onFinish re-enables it; it is created here but only started by sendVerify.
        countDownTimer =new VerifyCountDownTimer(60 * 1000, 1000);
        accountUser = AccountCache.getInstance(this).getAccountUser();
        if (accountUser != null && !TextUtils.isEmpty(accountUser.getPassWord())) {
            setTitle(getString(R.string.account_reset_password));
        }else{
            setTitle(getString(R.string.account_set_password));
        }
        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.activity_password_reset);
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MOBILE, mobile);
        outState.putString(KEY_EMAIL, email);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops pending ticks from updating the button after the activity is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * The persistable overload writes the same two keys into the regular bundle, so onCreate can
     * restore them whichever overload the system calls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle persistentState) {
        super.onSaveInstanceState(outState, persistentState);
        outState.putString(KEY_MOBILE, mobile);
        outState.putString(KEY_EMAIL, email);
    }

    private void initViews() {
        accountText = (TextView) findViewById(R.id.account);
        verificationCodeInput = (EditText) findViewById(R.id.verification_code);
        verificationButton = (TextView) findViewById(R.id.verification_button);
        passwordInput = (EditText) findViewById(R.id.password);
        // Forces the default typeface on both password fields, whatever the layout would otherwise
        // apply.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordAgainInput=(EditText)findViewById(R.id.password_agin);
        passwordAgainInput.setTypeface(Typeface.DEFAULT);
        verifyHelpButton = (TextView) findViewById(R.id.verify_help);
        submitButton = (TextView) findViewById(R.id.submit);

        // Shows the mobile when present, otherwise the email, which is the same choice that submit
        // and sendVerify make.
        if(!TextUtils.isEmpty(mobile))
            accountText.setText(mobile);
        else
            accountText.setText(email);
        if (accountUser != null && !TextUtils.isEmpty(accountUser.getPassWord())) {
            passwordInput.setHint(getString(R.string.account_reset_password_hint));
        }else{
            passwordInput.setHint(getString(R.string.account_regist_password_hint));
        }

        // All three inputs share one watcher, so editing any of them re-evaluates the whole form.
        verificationCodeInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        passwordAgainInput.addTextChangedListener(this);
        verificationButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        verifyHelpButton.setOnClickListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each edit of any of the three fields; until the first edit, the submit button
        // keeps the state the layout gives it.
        if (isInputValid()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    private boolean isInputValid() {
        // Only requires an exact six-character code and non-empty passwords; e.g. code "123456"
        // with passwords "a" and "b" passes here, and length and equality are checked later in
        // submit.
        return verificationCodeInput.length()==6 && passwordInput.length() != 0&& passwordAgainInput.length() != 0;
    }

    @Override
    public void onClick(View v) {
        // Returns early when ClickThrottle.isRapidClick reports true, so that tap triggers none of
        // the three actions.
        if (ClickThrottle.isRapidClick())
            return;

        if (v.getId() == R.id.verification_button) {
            sendVerify();
        } else if (v.getId() == R.id.submit) {
            String verificationCode = verificationCodeInput.getText().toString();
            submit(passwordInput.getText().toString(), passwordAgainInput.getText().toString(), verificationCode);
        } else if (v.getId() == R.id.verify_help) {
            CommonUtils.startActivity(PasswordResetActivity.this, VerifyHelpActivity.class, null);
        }
    }

    private void submit(String password,  String passwordAgin,String verifyCode) {
        // The keyboard is hidden first, however validation ends.
        hideKeyboard();
        // Local checks run in order, length first and then equality; e.g. "abc" and "abc" fail on
        // length even though they match, and neither failure reaches the network.
        if (password.length() < 6) {
            showToastDialog(getString(R.string.login_account_password_limit));
            return;
        }
        if (!password.equals(passwordAgin)) {
            showToastDialog(getString(R.string.account_password_not_equals));
            return;
        }
        // The dialog shown here is dismissed in both callbacks; cancelling it finishes the
        // activity (see showLoadingDialog).
        showLoading();
        ChangePassword cp = new ChangePassword(PasswordResetActivity.this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                hideLoadingDialog();
                showToastDialog(getString(R.string.account_reset_password_success));
                // On success the user is routed to login through UserTokenStore instead of just
                // finishing this screen.
                UserTokenStore.getInstance(PasswordResetActivity.this).gotoLogin();
            }

            @Override
            public void onError(int code, String message) {
                hideLoadingDialog();
                showToastDialog(message);

            }
        });
        // The mobile is sent with one numeric type value and the email with another, the same
        // selection that sendVerify makes.
        if(!TextUtils.isEmpty(mobile))
            cp.changePassword(mobile, 2, password, verifyCode);
        else
            cp.changePassword(email, 1, password, verifyCode);
    }

    /**
     * A non-static inner class, so its ticks can update verificationButton; each tick disables the
     * button and shows the remaining whole seconds, e.g. 42,500 ms left displays 42.
     */
    class VerifyCountDownTimer extends CountDownTimer {
        public VerifyCountDownTimer(long millisInFuture, long countDownInterval) {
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
            verificationButton.setText(getString(R.string.account_verify_timer, (millisUntilFinished / 1000) + ""));
        }
    }

    /**
     * Starts the countdown before the request so the button locks at once; on error the countdown
     * is cancelled and the button is restored by hand, because CountDownTimer.cancel does not call
     * onFinish.
     */
    public void sendVerify() {
        countDownTimer.start();
        SendUserVerifyCode svc = new SendUserVerifyCode(PasswordResetActivity.this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String o) {
                // On success, focus moves to the code field so the received code can be typed; the
                // response is only logged.
                verificationCodeInput.requestFocus();
                Logger.debug(o);
            }

            @Override
            public void onError(int code, String message) {
                countDownTimer.cancel();
                verificationButton.setEnabled(true);
                verificationButton.setText(R.string.account_send_verify);
                showToastDialog(message);
            }
        });

        // The third argument is 2 in both branches; only the target and the second argument differ
        // between mobile and email.
        if(!TextUtils.isEmpty(mobile))
            svc.sendVerifyCode(mobile, 2, 2);
        else
            svc.sendVerifyCode(email, 1, 2);
    }

    /**
     * Only a field that currently has focus has its soft keyboard hidden; if none of the four
     * views has focus, nothing happens.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (accountText.hasFocus()) {
            imm.hideSoftInputFromWindow(accountText.getWindowToken(), 0);
        }
        if (verificationCodeInput.hasFocus()) {
            imm.hideSoftInputFromWindow(verificationCodeInput.getWindowToken(), 0);
        }
        if (passwordInput.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
        if (passwordAgainInput.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordAgainInput.getWindowToken(), 0);
        }
    }

    @Override
    public void showLoading() {
        showLoadingDialog(null);
    }

    @Override
    public void showLoadingDialog(String message) {
        // Dropping any existing dialog first keeps repeated showLoading calls from stacking
        // dialogs.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new CircleProgressDialog(this);
        // Cancelling the dialog finishes the whole activity, not just the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // A null or empty message leaves the dialog without text, which is how showLoading calls
        // it.
        if (!TextUtils.isEmpty(message))
            progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideLoadingDialog() {
        // Does nothing when no dialog is held, so both result callbacks can call it
        // unconditionally.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
