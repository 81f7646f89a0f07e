/*
 * Login screen offering password login, Xiaomi OAuth, Facebook login and a phone quick-login
 * activity, and it routes an already logged-in user past itself. Successful password, Facebook and
 * non-binding Xiaomi logins end in onLoginSuccess, which saves the token and opens MainActivity,
 * or GuideActivity when the "car" feature is supported and the guide status is not 1. Xiaomi login
 * runs the OAuth step on an AsyncTask that holds the activity weakly, then exchanges the access
 * token through one of two request classes. Facebook results come in through onActivityResult and
 * go to the SDK's callback manager. The third-party paths share one progress dialog, which the
 * MSG_DISMISS_LOADING message tears down while also cancelling any running Xiaomi task.
 */
package com.mibetro.midrive.app.ui.activity.login;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.FacebookLoginRequest;
import com.mibetro.midrive.app.account.PasswordLogin;
import com.mibetro.midrive.app.account.XiaomiLogin;
import com.mibetro.midrive.app.account.XiaomiLoginRequest;
import com.mibetro.midrive.app.config.OtaUpdateChecker;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.StatusBarUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 登录页面
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Handler message that closes the shared loading dialog; the two request codes below are
     * matched in onActivityResult.
     */
    private static final int                       MSG_DISMISS_LOADING = 0;
    private static final int                       REQUEST_QUICK_LOGIN = 1;
    private static final int                       REQUEST_BIND_PHONE = 2;

    private EditText                               accountEdit;
    private EditText                               passwordEdit;
    private View                                   loginButton;
    private View                                   miLoginButton;
    private View                                   registerButton;
    private View                                   forgetPasswordButton;
    private View                                   fbLoginButton;

    private UserTokenStore                         userStore;
    /**
     * Set while a Xiaomi or Facebook login is in progress and null otherwise; onResume checks it
     * to decide whether to schedule a dismissal.
     */
    private CircleProgressDialog loadingDialog;

    /**
     * The running Xiaomi authorization, kept so the dismiss message can cancel it.
     */
    private AsyncTask xiaomiLoginTask;
    /**
     * Both values come from manifest meta-data in onCreate; the app id is stored without its first
     * character and parsed as a long when the task runs.
     */
    private String xiaomiAppId;
    private String xiaomiRedirectUrl;
    /**
     * Created only when the Facebook button exists; stays null otherwise, and onActivityResult
     * then skips it.
     */
    private CallbackManager callbackManager;

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            // Closes the dialog and cancels any Xiaomi task together, then clears both references
            // so the next attempt starts fresh.
            case MSG_DISMISS_LOADING:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (xiaomiLoginTask != null) {
                    xiaomiLoginTask.cancel(true);
                    xiaomiLoginTask = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup runs before super.onCreate; on the older branch requestWindowFeature must
        // come before any content view is set.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setStatusBarTransparent(getWindow());
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);

        userStore = UserTokenStore.getInstance(this);
        UserToken userToken = userStore.getUserToken();
        // A stored token means the user is already logged in. Without the "car" feature, or with
        // guide status 1, the screen goes straight to MainActivity and stops here; otherwise
        // GuideActivity is started while this screen still builds its own layout below.
        if (userToken != null) {
            if (!AppUtils.isFeatureSupported(this, "car") || userToken.getGuideStatus() == 1) {
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                this.startActivity(intent);
                this.finish();
                return;
            } else {
                CommonUtils.startActivity(this, GuideActivity.class, null);
            }
        }
        setActivityContentView(R.layout.activity_login);
        try {
            // GET_META_DATA makes the returned ApplicationInfo carry the manifest's meta-data
            // bundle.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            xiaomiRedirectUrl = appInfo.metaData.getString("XIAOMI_REDIRECT_URL");
            // The remaining characters must be digits, because the task passes this value to
            // Long.parseLong.
            xiaomiAppId = appInfo.metaData.getString("XIAOMI_APPID").substring(1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A dialog still showing on resume, for example after returning from an authorization
        // screen, is dismissed 5000 ms later, which also cancels the Xiaomi task.
        if (loadingDialog != null) {
            handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 5000);
        }

    }

    private void initViews() {
        accountEdit = (EditText) findViewById(R.id.account);
        passwordEdit = (EditText) findViewById(R.id.password);
        loginButton = findViewById(R.id.login_button);
        miLoginButton = findViewById(R.id.login_by_mi_button);
        registerButton = findViewById(R.id.regist_account);
        forgetPasswordButton = findViewById(R.id.forget_password);
        fbLoginButton = findViewById(R.id.fb_login_button);

        if (accountEdit != null) {
            accountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Both watchers apply the same rule: the login button is enabled only while
                    // both fields are non-empty, so editing either field re-evaluates it.
                    if (accountEdit.length() == 0 || passwordEdit.length() == 0) {
                        loginButton.setEnabled(false);
                    } else {
                        loginButton.setEnabled(true);
                    }
                }
            });
        }
        if (passwordEdit != null) {
            passwordEdit.setTypeface(Typeface.DEFAULT);
            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (accountEdit.length() == 0 || passwordEdit.length() == 0) {
                        loginButton.setEnabled(false);
                    } else {
                        loginButton.setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        if (miLoginButton != null) {
            miLoginButton.setOnClickListener(this);
        }
        if (registerButton != null) {
            registerButton.setOnClickListener(this);
        }
        if (forgetPasswordButton != null) {
            forgetPasswordButton.setOnClickListener(this);
        }
        if (fbLoginButton != null) {
            // The callback manager gets activity results from onActivityResult and passes the
            // login outcome to the callback registered here.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleLoginResult(loginResult);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    showToast(getString(R.string.thirdpart_oauth_error));
                }

                public void handleLoginResult(LoginResult result) {
                    // A result without an access token gets the same error toast as an SDK error.
                    if (result != null && result.getAccessToken() != null) {
                        loadingDialog = new CircleProgressDialog(LoginActivity.this);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // Exchanges the Facebook token for an app UserToken; either outcome
                        // schedules the dialog's dismissal 100 ms later.
                        FacebookLoginRequest facebookLoginRequest = new FacebookLoginRequest(MiDrive.getAppContext(), new ResultCallback<UserToken>() {
                            @Override
                            public void onSuccess(UserToken loginResult) {
                                handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 100);
                                try {
                                    // An exception from onLoginSuccess is caught and only printed,
                                    // so the user stays on this screen.
                                    onLoginSuccess(loginResult);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 100);
                                showToast(errorMessage);
                            }
                        });
                        facebookLoginRequest.requestFacebookLogin(result.getAccessToken().getToken());
                    } else {
                        showToast(getString(R.string.thirdpart_oauth_error));
                    }
                }
            });
        }

    }




    @Override
    public void onClick(View v) {
        // Clicks that come in quick succession are dropped before any action runs.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.login_by_mi_button:
                loginWithXiaomi(false);
                break;
            case R.id.forget_password:
                Bundle bundle = new Bundle();
                // login_action selects the flow in RegisterOrResetActivity: 2 from the
                // forget-password link, 1 from the register link.
                bundle.putInt("login_action", 2);
                CommonUtils.startActivity(this, RegisterOrResetActivity.class, bundle);
                break;
            case R.id.regist_account:
                bundle = new Bundle();
                bundle.putInt("login_action", 1);
                CommonUtils.startActivity(this, RegisterOrResetActivity.class, bundle);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the Facebook SDK first, so its login outcome reaches the callback
        // registered in initViews.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // A successful quick login finishes this screen; a bind-phone result other than OK only
        // shows a cancellation toast and leaves the user here.
        if (requestCode == REQUEST_QUICK_LOGIN && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_BIND_PHONE) {
            if (resultCode != RESULT_OK) {
                showToast(getString(R.string.bind_phone_cancel));
            }
        }
    }

    /**
     * Opened for a result so that a successful REQUEST_QUICK_LOGIN can close this screen.
     */
    public void quickLoginPhone(View v) {
        Intent intent = new Intent(this, QuickLoginActivity.class);
        startActivityForResult(intent, REQUEST_QUICK_LOGIN);
    }

    /**
     * Passes true, so the token is exchanged through XiaomiLogin; the Xiaomi button in onClick
     * passes false and uses XiaomiLoginRequest.
     */
    public void quickLoginXiaomi(View v) {
        loginWithXiaomi(true);
    }

    public void quickLoginFacebook(View v){
        // Logging out first clears any earlier Facebook session so a new login is requested; the
        // outcome returns through onActivityResult.
        LoginManager.getInstance().logOut();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logInWithReadPermissions(this, null);
    }

    public void quickLoginWeixin(View v){

    }

    public void login(View view) {
        hideKeyboard();
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // The account text decides the account type, and -1 means it matched none, which
        // loginWithAccount rejects. loginByEmail differs only in using checkEmailFormat.
        int accountType = AppUtils.checkAccountType(account);
        loginWithAccount(account, password, accountType);
    }

    public void loginByEmail(View view) {
        hideKeyboard();
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        int accountType = AppUtils.checkEmailFormat(account);
        loginWithAccount(account, password, accountType);
    }

    private void loginWithAccount(String account, String password, int accountType) {
        // The password is checked first, so a password under 6 characters is reported even when
        // the account also fails to match.
        if (password.length() < 6) {
            showToast(getString(R.string.login_account_password_limit));
            return;
        }
        if (accountType == -1) {
            showToast(getString(R.string.login_account_cant_match));
            return;
        }
        showLoading();
        // showLoading and hideLoadingDialog are used here instead of loadingDialog, which belongs
        // to the third-party logins.
        new PasswordLogin(this, new ResultCallback<UserToken>() {
            @Override
            public void onSuccess(UserToken loginResult) {
                hideLoadingDialog();
                onLoginSuccess(loginResult);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoadingDialog();
                showToast(errorMessage);
            }

        }).loginByPassword(account, accountType, password);
    }

    private void loginWithXiaomi(boolean isAccountLogin) {
        hideKeyboard();
        // Drops a pending dismissal from an earlier attempt so it cannot close this new dialog or
        // cancel the new task.
        handler.removeMessages(MSG_DISMISS_LOADING);
        loadingDialog = new CircleProgressDialog(LoginActivity.this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // execute starts the background authorization; the task is kept so MSG_DISMISS_LOADING can
        // cancel it.
        xiaomiLoginTask = new XiaomiLoginTask(this, xiaomiAppId, xiaomiRedirectUrl, isAccountLogin)
                .execute(new Void[0]);
    }

    /**
     * The background step blocks on Xiaomi OAuth, and the post step runs the token exchange on the
     * main thread. The activity is held through a WeakReference, so a collected activity shows up
     * as null.
     */
    private static class XiaomiLoginTask extends AsyncTask {

        private WeakReference<LoginActivity> activityRef;
        private String appId;
        private String redirectUrl;
        private boolean isAccountLogin;

        private XiaomiLoginTask(LoginActivity activity, String appId, String redirectUrl, boolean isAccountLogin) {
            this.activityRef = new WeakReference<>(activity);
            this.appId = appId;
            this.redirectUrl = redirectUrl;
            this.isAccountLogin = isAccountLogin;
        }

        @Override
        protected XiaomiOAuthResults doInBackground(Object[] objects) {
            return fetchXiaomiResults((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onXiaomiResult((XiaomiOAuthResults) o);
        }

        protected XiaomiOAuthResults fetchXiaomiResults(Void... params) {
            final LoginActivity activity = activityRef.get();
            XiaomiOAuthFuture<XiaomiOAuthResults> future = new
                    XiaomiOAuthorize().setAppId(Long.parseLong(appId))
                    .setRedirectUrl(redirectUrl)
                    .setScope(new int[]{3, 1})
                    .startGetAccessToken(activity);

            try {
                // getResult blocks this background thread until authorization finishes, fails or
                // is cancelled.
                return future.getResult();
            } catch (IOException | OperationCanceledException | XMAuthericationException e) {
                // a failed or cancelled authorization is reported as a null result
            }
            return null;
        }

        protected void onXiaomiResult(final XiaomiOAuthResults results) {
            super.onPostExecute(results);
            final LoginActivity activity = activityRef.get();
            // The activity may have been collected or be finishing by the time the result arrives;
            // the result is then dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // A null result stands for the failures caught in fetchXiaomiResults; it and an error
            // flag both end in the same toast.
            if (results == null || results.hasError()) {
                activity.handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 100);
                activity.showToast(activity.getString(R.string.thirdpart_oauth_error));
            } else {
                ResultCallback<UserToken> callback = new ResultCallback<UserToken>() {
                    @Override
                    public void onSuccess(UserToken loginResult) {
                        activity.handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 100);
                        // When the server needs a mobile number, the Xiaomi access token goes to
                        // BindPhoneActivity and its outcome returns under REQUEST_BIND_PHONE;
                        // otherwise login completes here.
                        if (loginResult.isMobileNeeded()) {
                            Intent intent = new Intent(activity, BindPhoneActivity.class);
                            intent.putExtra("xiaomiAccessToken", results.getAccessToken());
                            try {
                                activity.startActivityForResult(intent, REQUEST_BIND_PHONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                activity.onLoginSuccess(loginResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        activity.handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 100);
                        activity.showToast(errorMessage);
                    }
                };
                // XiaomiLogin serves the quick-login button and XiaomiLoginRequest serves the
                // Xiaomi button in onClick.
                if (isAccountLogin) {
                    new XiaomiLogin(MiDrive.getAppContext(), callback).loginByXiaomiToken(results.getAccessToken());
                } else {
                    new XiaomiLoginRequest(MiDrive.getAppContext(), callback).requestLogin(results.getAccessToken());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the token and starts an app update check, then routes by the same rule as onCreate.
     * Only the MainActivity branch finishes this screen; GuideActivity's openMain names this class
     * in its finish broadcast.
     */
    public void onLoginSuccess(UserToken loginResult) {
        userStore.saveUserToken(loginResult);
        new OtaUpdateChecker(LoginActivity.this).checkAppOta();
        if (!AppUtils.isFeatureSupported(this, "car") || loginResult.getGuideStatus() == 1) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            CommonUtils.startActivity(this, GuideActivity.class, null);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field hides the keyboard only when it holds focus, using its own window token.
        if (accountEdit != null && accountEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
        }
        if (passwordEdit != null && passwordEdit.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        }
    }

}
