/*
 * Registers a new account or resets a password, depending on the LOGIN_ACTION_EXTRA value, which
 * is kept across recreation through the saved instance state. The user asks for a verification
 * code through the sendVerify variants, which also start the shared 60-second RegisterVerifyTimer,
 * and then fills in account, code and two password fields. One TextWatcher enables the submit
 * button only while isFormValid passes. The submit variants classify the account, check the
 * passwords and call either Register or ChangePassword, and the activity finishes on success. A
 * global layout listener on the decor view infers soft keyboard visibility from the screen height
 * measured in onCreate and hides the title area while the keyboard is up; onDestroy removes that
 * listener and cancels the timer.
 */
package com.mibetro.midrive.app.ui.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.ChangePassword;
import com.mibetro.midrive.app.account.Register;
import com.mibetro.midrive.app.account.SendUserVerifyCode;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

public class RegisterOrResetActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Used as the key both in the starting intent and in the saved instance state; the value is
     * ACTION_REGISTER or ACTION_RESET.
     */
    public static final String LOGIN_ACTION_EXTRA = "login_action";
    public static final int ACTION_REGISTER = 1;
    public static final int ACTION_RESET = 2;
    private View titleContainer;
    private EditText accountEdit;
    private EditText verificationCodeEdit;
    private TextView verificationButton;
    private TextView submitButton;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private TextView verifyHelpView;
    private RegisterVerifyTimer verifyTimer;
    private TextView titleView;
    /**
     * Both listener objects are kept in fields so that onDestroy can remove the same instance it
     * registered.
     */
    private KeyboardVisibilityListener keyboardListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private int loginAction;

    /**
     * Full display height in pixels, measured once in onCreate; it is the baseline the visible
     * frame is compared with.
     */
    private int screenHeight;
    /**
     * The last keyboard state reported to keyboardListener; the listener is only called when a new
     * measurement differs from it.
     */
    private boolean keyboardShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        // A non-null bundle means the activity is being recreated, so the mode comes from the
        // saved state; if the key is missing, either source falls back to ACTION_REGISTER.
        if (savedInstanceState == null) {
            loginAction = getIntent().getIntExtra(LOGIN_ACTION_EXTRA, ACTION_REGISTER);
        } else {
            loginAction = savedInstanceState.getInt(LOGIN_ACTION_EXTRA, ACTION_REGISTER);
        }
        setContentView(R.layout.activity_register);
        verifyTimer = new RegisterVerifyTimer(60 * 1000, 1000);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getSize fills the point with the display width and height; only the height is kept.
        windowManager.getDefaultDisplay().getSize(point);
        screenHeight = point.y;

        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both save overloads write the mode, so it is restored whichever one the system calls.
        outState.putInt(LOGIN_ACTION_EXTRA, loginAction);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putInt(LOGIN_ACTION_EXTRA, loginAction);
    }

    private void initViews() {
        titleContainer = findViewById(R.id.title_content);
        titleView = (TextView) findViewById(R.id.title);
        accountEdit = (EditText) findViewById(R.id.account);
        verificationCodeEdit = (EditText) findViewById(R.id.verification_code);
        verificationButton = (TextView) findViewById(R.id.verification_button);
        passwordEdit = (EditText) findViewById(R.id.password);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordAgainEdit = (EditText) findViewById(R.id.password_agin);
        passwordAgainEdit.setTypeface(Typeface.DEFAULT);
        verifyHelpView = (TextView) findViewById(R.id.verify_help);
        submitButton = (TextView) findViewById(R.id.submit);

        View backupView = findViewById(R.id.backup);
        if (backupView != null){
            backupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Any value other than ACTION_REGISTER, including ACTION_RESET, gets the reset title and
        // hint.
        if (loginAction == ACTION_REGISTER) {
            titleView.setText(getString(R.string.account_regist_account));
            passwordEdit.setHint(getString(R.string.account_regist_password_hint));
        } else {
            titleView.setText(getString(R.string.account_reset_password));
            passwordEdit.setHint(getString(R.string.account_reset_password_hint));
        }

        // The activity itself is the single watcher for all four fields, so each edit re-runs
        // afterTextChanged.
        accountEdit.addTextChangedListener(this);
        verificationCodeEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);
        passwordAgainEdit.addTextChangedListener(this);
        verifyHelpView.setOnClickListener(this);
        keyboardListener = new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible, int reminderHeight) {
                // While the keyboard is up, the title text is refreshed for the current mode and
                // the title container is hidden; reminderHeight is not used here.
                if (keyboardVisible) {
                    titleView.setText(loginAction == ACTION_REGISTER ?
                            getString(R.string.account_regist_account) :
                            getString(R.string.account_reset_password));
                    titleContainer.setVisibility(View.GONE);
                } else {
                    titleContainer.setVisibility(View.VISIBLE);
                    // setTitle changes the activity's window title, not titleView.
                    setTitle("");
                }
            }
        };
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = RegisterOrResetActivity.this.screenHeight;
                // The covered height is the screen height minus the visible frame height; for
                // example, with a 1920 px screen and a visible frame from 0 to 1100, 820 px are
                // covered, which is more than 1920 / 3 = 640, so the keyboard counts as visible.
                int reminderHeight = (screenHeight - (r.bottom - r.top));
                boolean keyboardVisible;
                if (reminderHeight > screenHeight / 3) {
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
                // more than a third of the screen covered is taken as the soft keyboard
                if ((keyboardShown && !keyboardVisible) || (!keyboardShown && keyboardVisible)) {
                    // The state is updated before the callback and the callback runs only on a
                    // change, so repeated layouts with the keyboard up do not call it again.
                    keyboardShown = keyboardVisible;
                    keyboardListener.onKeyboardVisibilityChanged(keyboardShown, reminderHeight);
                }
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDestroy() {
        // removeOnGlobalLayoutListener exists from API 16 on; older devices need the earlier
        // method name for the same removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        // Cancelling stops further ticks from touching the views after the activity is destroyed.
        verifyTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFormValid()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    private boolean isFormValid() {
        // The code must be exactly 6 characters, so 5 or 7 keeps submit disabled; the other three
        // fields only need to be non-empty.
        return accountEdit.length() != 0
                && verificationCodeEdit.length() == 6
                && passwordEdit.length() != 0
                && passwordAgainEdit.length() != 0;
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        if (v.getId() == R.id.verify_help) {
            CommonUtils.startActivity(this, VerifyHelpActivity.class, null);
        }
    }

    /**
     * The View argument is not used; the account is classified with checkAccountType, while
     * submitByEmail below uses checkEmailFormat, and both pass the result on as the type.
     */
    public void submit(View v) {
        String account = accountEdit.getText().toString();
        String verify = verificationCodeEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String passwordAgain = passwordAgainEdit.getText().toString();

        int type = AppUtils.checkAccountType(account);
        submit(account, type, password, passwordAgain, verify);
    }

    public void submitByEmail(View v) {
        String account = accountEdit.getText().toString();
        String verify = verificationCodeEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String passwordAgain = passwordAgainEdit.getText().toString();

        int type = AppUtils.checkEmailFormat(account);
        submit(account, type, password, passwordAgain, verify);
    }

    /**
     * The checks run in order: password length, then password match, then account type. For
     * example "abc12" (5 characters) gets the length toast even if the account is also invalid.
     */
    private void submit(String account, int type, String password, String passwordAgain, String ver) {
        hideKeyboard();

        if (password.length() < 6) {
            showToast(getString(R.string.login_account_password_limit));
            return;
        } else if (!password.equals(passwordAgain)) {
            showToast(getString(R.string.account_password_not_equals));
            return;
        }

        // A type of -1 from either classifier means the account matched no known format, and no
        // request is sent.
        if (type == -1) {
            showToast(getString(R.string.login_account_cant_match));
            return;
        }

        // Cancelling this dialog finishes the activity (see showLoadingDialog); both callbacks
        // hide it before showing their toast.
        showLoading();
        // Both requests receive the account type and the verification code together with the new
        // password.
        if (loginAction == ACTION_REGISTER) {
            Register register = new Register(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    hideLoadingDialog();
                    showToast(getString(R.string.account_register_success));
                    finish();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    hideLoadingDialog();
                    showToast(msg);
                }
            });

            register.register(account, type, password, ver);
        } else {
            ChangePassword login = new ChangePassword(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    hideLoadingDialog();
                    showToast(getString(R.string.account_reset_password_success));
                    finish();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    hideLoadingDialog();
                    showToast(msg);
                }
            });
            login.changePassword(account, type, password, ver);
        }
    }

    /**
     * The View argument is not used; sendVerifyByEmail differs only in classifying the account
     * with checkEmailFormat.
     */
    public void sendVerify(View v) {
        String account = accountEdit.getText().toString();

        int type = AppUtils.checkAccountType(account);

        sendVerify(account, type);
    }

    public void sendVerifyByEmail(View v) {
        String account = accountEdit.getText().toString();

        int type = AppUtils.checkEmailFormat(account);

        sendVerify(account, type);
    }

    public void sendVerify(String account, int accountType) {
        // The empty check comes before the type check, so an empty field always gets the "please
        // input" toast.
        if (TextUtils.isEmpty(account)) {
            showToast(getString(R.string.account_please_input_account));
            return;
        }
        if (accountType == -1) {
            showToast(getString(R.string.login_account_cant_match));
            return;
        }
        // The timer starts before the request so the button locks at once; onError cancels it and
        // restores the button text by hand, because a cancelled CountDownTimer never calls
        // onFinish.
        verifyTimer.start();
        SendUserVerifyCode sendUserVerifyCode = new SendUserVerifyCode(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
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
        // loginAction is passed along so the code is requested for the current mode, register or
        // reset.
        sendUserVerifyCode.sendVerifyCode(account, accountType, loginAction);
    }

    /**
     * 键盘隐藏
     */
    public void hideKeyboard() {
        // Each of the four fields is checked, and the keyboard is hidden through whichever one has
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (accountEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
        }
        if (verificationCodeEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(verificationCodeEdit.getWindowToken(), 0);
        }
        if (passwordEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        }
        if (passwordAgainEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordAgainEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void showLoading() {
        showLoadingDialog(null);
    }

    /**
     * Holds the dialog currently shown, or null when none is showing.
     */
    CircleProgressDialog loadingDialog;

    @Override
    public void showLoadingDialog(String msg) {
        // Any earlier dialog is dismissed first, so at most one dialog is referenced at a time.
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
     * Inner class, so its callbacks can reach verificationButton and getString of the activity.
     */
    class RegisterVerifyTimer extends CountDownTimer {
        public RegisterVerifyTimer(long millisInFuture, long countDownInterval) {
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
            // Integer division truncates, for example 42,300 ms left shows 42.
            verificationButton.setText(getString(R.string.account_verify_timer,"" + millisUntilFinished / 1000));
        }
    }

    /**
     * Receives the new keyboard state together with the covered height in pixels that led to it.
     */
    public interface KeyboardVisibilityListener {
         void onKeyboardVisibilityChanged(boolean keyboardVisible, int reminderHeight);
    }
}
