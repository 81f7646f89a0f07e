/*
 * Base activity that wraps subclass screens in a shared layout with an app bar, a title bar, a
 * select-mode bar with a bottom action row, a lazily created full-screen error view and a loading
 * dialog. onCreate installs that layout, styles the status bar by API level, binds the title bar
 * views and registers a local receiver for finish requests. The overridden setContentView methods
 * then place a subclass's layout in the content area under the title bar. Select mode hides the
 * normal title bar until cancel, back or exitSelectMode restores it and reports onClose to the
 * stored callback. onStop cancels client requests tagged with the class's simple name, and
 * onDestroy unregisters the receiver that onCreate registered.
 */
package com.mibetro.midrive.base.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.util.StatusBarUtils;
import com.mibetro.midrive.base.ui.helpers.ActionButton;
import com.mibetro.midrive.base.ui.helpers.DialogCancelWrapper;
import com.mibetro.midrive.base.ui.helpers.IconHolder;
import com.mibetro.midrive.base.ui.helpers.RetryCallback;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.ui.view.FullscreenErrorView;
import com.mibetro.midrive.base.ui.view.ToastDialog;
import com.mibetro.midrive.base.ui.widget.CustomRootView;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseProjectActivity extends CustomActivity {
    private View titleContainer;
    private View titleBar;
    private ImageView titleBarReturn;
    private RelativeLayout titleBarTitleContainer;
    private TextView titleBarTitle;
    private ImageView titleBarMore;
    private ImageView titleBarMore1;
    private ImageView titleBarMore2;
    private TextView titleBarNext;
    private View titleBarDivider;
    private View coordinatorLayout;
    private AppBarLayout appBarLayout;
    /**
     * Package-private and replaced on each showLoadingDialog call, so at most one loading dialog
     * is held at a time; null when nothing is showing.
     */
    CircleProgressDialog loadingDialog;
    /**
     * Records the last show or hide request, not whether the dialog is actually on screen.
     */
    private boolean loadingShowing;
    private RelativeLayout baseContent;
    private FullscreenErrorView errorView;
    private LayoutInflater layoutInflater;
    /**
     * Stays null until the first startSelectMode, because the select-mode views are looked up
     * lazily there.
     */
    private FrameLayout selectModeTitleBar;
    private ImageView selectModeCancel;
    private TextView selectModeTitle;
    private ImageView selectModeOptionButton;
    private View selectModeContainer;
    private LinearLayout selectModeActionContainer;
    private CustomRootView rootView;
    /**
     * Cleared in exitSelectMode so onClose runs once per select-mode session.
     */
    private RetryCallback selectModeCallback;
    private LocalBroadcastManager localBroadcastManager;

    @TargetApi(20)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must call the superclass version: this class overrides setContentView to inflate into
        // baseContent, which does not exist until this base layout is in place.
        super.setContentView(R.layout.activity_base);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        rootView = (CustomRootView) findViewById(R.id.root);

        // On API 23 and up, all three light-mode helpers run. The insets listener pads the app bar
        // by the top system inset so the bar's content sits below the status bar.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);

            coordinatorLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                @TargetApi(20)
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    int statusPadding = insets.getSystemWindowInsetTop();
                    appBarLayout.setPadding(0, statusPadding, 0, 0);
                    // Insets are returned unconsumed, so the rest of the hierarchy still receives
                    // them.
                    return insets;
                }
            });
        } else if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and 22, the vendor-specific light modes are tried in turn. Only if neither
            // reports success is the status bar made transparent.
            boolean success = StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            if (!success) {
                success = StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            }
            if (!success) {
                StatusBarUtils.setStatusBarTransparent(getWindow());
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and 20 the status bar is translucent, so the window background shows
            // through behind it. That background becomes colorPrimaryDark when a vendor light mode
            // applied, or fixed grey otherwise.
            TypedValue typedValue = new TypedValue();
            this.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int bgColor = getResources().getColor(typedValue.resourceId);
            this.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int colorPrimaryDark = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(colorPrimaryDark));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(colorPrimaryDark));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 207, 207, 207)));
            }
            // The theme's windowBackground colour goes on the root view, so the content area keeps
            // the theme colour even though the window background was changed above.
            rootView.setBackgroundColor(bgColor);
        }

        // Runs before any setTitle call can reach titleBarTitle. Also, baseContent must be
        // assigned here, because subclasses call setContentView only after super.onCreate returns.
        initTitleBar();
        baseContent = (RelativeLayout) findViewById(R.id.base_content);
        layoutInflater = LayoutInflater.from(this);
        // App bar starts with no elevation, so no shadow shows under it until setAppbarElevation
        // is called with a larger value.
        setAppbarElevation(0);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mibetro.midrive.finish.activity");
        // Paired with the unregister call in onDestroy; this instance listens only between those
        // two callbacks.
        localBroadcastManager.registerReceiver(finishReceiver, intentFilter);
    }

    /**
     * Sets the listener as the root view's touch interceptor right away; nothing here waits for
     * onResume.
     */
    public void runWhenResumed(CustomRootView.RootTouchListener touchListener) {
        rootView.setTouchEventInterceptor(touchListener);
    }

    public boolean isSelectModeShowing() {
        // The null check covers the case where select mode has never started, since the bar is
        // only looked up in setupSelectModeTitleBar.
        return selectModeTitleBar != null && selectModeTitleBar.getVisibility() == View.VISIBLE;
    }

    public void startSelectMode(String title, RetryCallback stopCallback, IconHolder optionIconId, ActionButton... actionButtons) {
        // Stored before the views are set up. The option button's listener reads this field when
        // clicked, so it always uses the callback from the latest start.
        selectModeCallback = stopCallback;

        setupSelectModeActions(actionButtons);
        setupSelectModeTitleBar(title, optionIconId);
    }

    private void setupSelectModeTitleBar(String title, IconHolder optionIconId) {
        // INVISIBLE rather than GONE keeps the title bar's layout space while the select-mode bar
        // is shown.
        titleBar.setVisibility(View.INVISIBLE);
        // Select-mode views are found once and cached for later sessions.
        if (selectModeTitleBar == null) {
            selectModeTitleBar = (FrameLayout) findViewById(R.id.select_mode_title_bar);
            selectModeCancel = (ImageView) selectModeTitleBar.findViewById(R.id.select_mode_title_bar_cancel);
            selectModeTitle = (TextView) selectModeTitleBar.findViewById(R.id.select_mode_title_bar_title);
            selectModeOptionButton = (ImageView) selectModeTitleBar.findViewById(R.id.select_mode_title_bar_option);
        }
        selectModeTitleBar.setVisibility(View.VISIBLE);

        selectModeTitle.setText(TextUtils.isEmpty(title) ? "" : title);

        // Listeners are replaced on each start rather than added, so repeated sessions do not
        // stack handlers.
        selectModeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });

        // A null icon holder leaves the option button showing whatever icon it had before.
        if (optionIconId != null) {
            optionIconId.bindTo(selectModeOptionButton);
        }

        selectModeOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option button is reported through onRetry, while leaving select mode is
                // reported through onClose.
                selectModeCallback.onRetry();
            }
        });
    }

    private void setupSelectModeActions(ActionButton... actionButtons) {
        // With no actions the bottom container is not made visible, and any buttons from an
        // earlier session are left untouched.
        if (actionButtons == null || actionButtons.length <= 0) {
            return;
        }

        if (selectModeContainer == null) {
            selectModeContainer = findViewById(R.id.select_mode_container);
            selectModeActionContainer = (LinearLayout) findViewById(R.id.select_mode_action_container);
        }
        selectModeContainer.setVisibility(View.VISIBLE);

        // Clears the previous session's buttons and spacers before building the new row.
        selectModeActionContainer.removeAllViews();
        // Each spacer has zero width and weight 1. One goes before the first button and one after
        // every button, so n buttons get n+1 equal gaps; for example, 3 buttons give spacer,
        // button, spacer, button, spacer, button, spacer, with the spare width split four ways.
        for (int i = 0; i < actionButtons.length; i++) {
            if (i == 0) {
                View spacerView = new View(this);
                LinearLayout.LayoutParams spacerLayoutParams = new LinearLayout.LayoutParams(
                        0,
                        1,
                        1f);
                selectModeActionContainer.addView(spacerView, spacerLayoutParams);
            }

            ActionButton actionButtonInfo = actionButtons[i];

            // Inflated against the container with attachToRoot false, so the layout's LinearLayout
            // params apply, and it is then added explicitly.
            View actionButton = layoutInflater.inflate(R.layout.select_mode_action, selectModeActionContainer, false);
            actionButtonInfo.bind(actionButton,
                    (ImageView) actionButton.findViewById(R.id.select_mode_action_icon),
                    (TextView) actionButton.findViewById(R.id.select_mode_action_title));
            selectModeActionContainer.addView(actionButton);

            View spacerView = new View(this);
            LinearLayout.LayoutParams spacerLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    1,
                    1f);
            selectModeActionContainer.addView(spacerView, spacerLayoutParams);
        }
    }

    /**
     * Requires startSelectMode to have run at least once, since selectModeTitleBar is only
     * assigned there.
     */
    public void exitSelectMode() {
        titleBar.setVisibility(View.VISIBLE);
        selectModeTitleBar.setVisibility(View.INVISIBLE);

        if (selectModeContainer != null) {
            selectModeContainer.setVisibility(View.GONE);
        }
        // The callback is nulled after onClose, so a second exit (for example, back after cancel)
        // does not notify it again.
        if (selectModeCallback != null) {
            selectModeCallback.onClose();
            selectModeCallback = null;
        }
    }

    public void updateSelectModeTitle(String title) {
        // Ignored when select mode is not showing, so callers can update the title without
        // checking first.
        if (isSelectModeShowing()) {
            selectModeTitle.setText(TextUtils.isEmpty(title) ? "" : title);
        }
    }

    @Override
    public void onBackPressed() {
        // While select mode is showing, back only leaves select mode and keeps the activity open.
        if (isSelectModeShowing()) {
            exitSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void addAppbarItem(View view) {
        // Extra app bar rows are full width and as tall as their content, stacked after the
        // existing title container.
        appBarLayout.addView(view, new AppBarLayout.LayoutParams(
                AppBarLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAppbarElevation(float elevation) {
        // Both AppBarLayout's own target elevation and the view elevation are set, so the two
        // values agree.
        appBarLayout.setTargetElevation(elevation);
        ViewCompat.setElevation(appBarLayout, elevation);
    }

    /**
     * Inflates the layout into the base content area below the title bar.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // attachToRoot true adds the inflated views straight into baseContent. Repeated calls
        // stack layouts instead of replacing them.
        layoutInflater.inflate(layoutResID, baseContent, true);
    }

    /**
     * Adds the view to the base content area below the title bar.
     */
    @Override
    public void setContentView(View view) {
        // Each call adds another view filling baseContent; earlier views are not removed.
        baseContent.addView(view, new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the whole activity layout, including the title bar.
     */
    public void setActivityContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
    }

    /**
     * Replaces the whole activity layout, including the title bar.
     */
    public void setSuperContentView(View view) {
        super.setContentView(view);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels whatever the cloud and device clients hold under this runtime class's simple
        // name. Work meant to stop with the screen must use that tag. Two activities with the
        // same simple name share it.
        ServiceProvider.getService(this).cancelAll(this.getClass().getSimpleName());
        ServiceProvider.getHttpApi(this).cancelAll(this.getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        localBroadcastManager.unregisterReceiver(finishReceiver);
    }

    public View getFocusedView() {
        // Searches only the content area, so focus inside the title bar is not returned; the
        // result is null when nothing there has focus.
        return baseContent.findFocus();
    }

    private void initTitleBar() {
        titleContainer = findViewById(R.id.title_container);
        titleBar = findViewById(R.id.title_bar);
        titleBarReturn = (ImageView) findViewById(R.id.title_bar_return);
        titleBarTitleContainer = (RelativeLayout) findViewById(R.id.title_bar_title_container);
        titleBarTitle = (TextView) findViewById(R.id.title_bar_title);
        titleBarMore = (ImageView) findViewById(R.id.title_bar_more);
        titleBarMore1 = (ImageView) findViewById(R.id.title_bar_more1);
        titleBarMore2 = (ImageView) findViewById(R.id.title_bar_more2);
        titleBarNext = (TextView) findViewById(R.id.title_bar_next);
        titleBarDivider = findViewById(R.id.title_bar_divider);

        titleBarReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed, so a tap here also leaves select mode first when
                // it is showing.
                onBackPressed();
            }
        });

        // Starts from the activity's current title, such as the manifest label, until setTitle
        // changes it.
        titleBarTitle.setText(getTitle());
    }

    public void setTitleBarStyle(boolean isLight, @ColorInt int color) {
        // With isLight true, the dark home icon and std_word_002 text colour are used; with false,
        // the light icon and white text are used. The divider is hidden in both cases.
        titleBarDivider.setVisibility(View.GONE);
        titleContainer.setBackgroundColor(color);
        titleBarReturn.setImageResource(isLight ? R.drawable.ic_home : R.drawable.ic_home_light);
        titleBarTitle.setTextColor(getResources().getColor(isLight ? R.color.std_word_002 : R.color.std_word_001_white));
        titleBarNext.setTextColor(getResources().getColor(isLight ? R.color.std_word_002 : R.color.std_word_001_white));

        // Status bar colour and light mode change only on API 23 and up; older versions keep what
        // onCreate set.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), isLight);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), isLight);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), isLight);
            getWindow().setStatusBarColor(color);
        }
    }

    public void hideReturnButton() {
        titleBarReturn.setVisibility(View.INVISIBLE);
    }

    public void showReturnButtonIcon(@DrawableRes int drawableId) {
        titleBarReturn.setVisibility(View.VISIBLE);
        titleBarReturn.setImageResource(drawableId);
    }

    public void setReturnButton(@DrawableRes int icon, View.OnClickListener listener) {
        titleBarReturn.setVisibility(View.VISIBLE);
        titleBarReturn.setImageResource(icon);
        titleBarReturn.setOnClickListener(listener);
    }

    public void setNextButton(String label, View.OnClickListener listener) {
        // A null or empty label keeps the button's existing text while still replacing its
        // listener and showing it.
        if (!TextUtils.isEmpty(label)) {
            titleBarNext.setText(label);
        }

        titleBarNext.setOnClickListener(listener);
        titleBarNext.setVisibility(View.VISIBLE);
    }

    public void hideNextButton() {
        titleBarNext.setVisibility(View.GONE);
    }

    public void setMoreButton(@DrawableRes int icon, View.OnClickListener listener) {
        // Resource ids are positive, so passing 0 keeps the current image and only updates the
        // listener and visibility.
        if (icon > 0) {
            titleBarMore.setImageResource(icon);
        }

        titleBarMore.setOnClickListener(listener);
        titleBarMore.setVisibility(View.VISIBLE);

    }

    /**
     * Follows the same icon-0 rule as setMoreButton.
     */
    public void setMoreButton1(@DrawableRes int icon, View.OnClickListener listener) {
        if (icon > 0) {
            titleBarMore1.setImageResource(icon);
        }

        titleBarMore1.setOnClickListener(listener);
        titleBarMore1.setVisibility(View.VISIBLE);
    }

    /**
     * Follows the same icon-0 rule as setMoreButton.
     */
    public void setMoreButton2(@DrawableRes int icon, View.OnClickListener listener) {
        if (icon > 0) {
            titleBarMore2.setImageResource(icon);
        }

        titleBarMore2.setOnClickListener(listener);
        titleBarMore2.setVisibility(View.VISIBLE);
    }

    public void hideMoreButton1() {
        titleBarMore1.setVisibility(View.GONE);
    }

    public void hideMoreButton2() {
        titleBarMore2.setVisibility(View.GONE);
    }

    public void hideMoreButton() {
        titleBarMore.setVisibility(View.GONE);
    }

    public void setMoreButtonEnabled(boolean enabled) {
        titleBarMore.setEnabled(enabled);
    }

    public void setMoreButton1Enabled(boolean enabled) {
        titleBarMore1.setEnabled(enabled);
    }

    public View setTitleContainerLayout(@LayoutRes int resId) {
        // Removes everything the title container held. The new view is returned so the caller can
        // bind its children.
        titleBarTitleContainer.removeAllViews();
        View view = LayoutInflater.from(this).inflate(resId, titleBarTitleContainer, false);
        titleBarTitleContainer.addView(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home item is handled; every other item returns false without reaching the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The activity title and the visible title bar text are updated together.
        super.setTitle(title);
        titleBarTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        titleBarTitle.setText(titleId);
    }

    @Override
    public void setTitleColor(int textColor) {
        super.setTitleColor(textColor);
        titleBarTitle.setTextColor(textColor);
    }

    public void showNetworkErrorView(int type) {
        // Type 0 shows the short message form with no retry; any other value shows the detailed
        // form with the empty-network text and no detail, retry label or listener.
        if (type == 0) {
            showErrorMessage(getResources().getDrawable(R.mipmap.ic_base_net_error), getString(R.string.net_error), null);
        } else {
            showErrorDetails(getResources().getDrawable(R.mipmap.ic_base_net_error), getString(R.string.net_empty), null, null, null);
        }
    }

    public void showErrorView(int type, @NonNull String msg) {
        if (type == 0) {
            showErrorMessage(getResources().getDrawable(R.mipmap.ic_base_net_error), msg, null);
        } else {
            showErrorDetails(getResources().getDrawable(R.mipmap.ic_base_net_error), msg, null, null, null);
        }
    }

    public void showErrorMessage(Drawable iconDrawable, @NonNull String msg) {
        showErrorMessage(iconDrawable, msg, null);
    }

    public void showErrorMessage(Drawable iconDrawable, @NonNull String msg, View.OnClickListener retryListener) {
        // The error view is created on the first error shown and reused afterwards.
        if (errorView == null) {
            initErrorView();
        }
        errorView.showError(iconDrawable, msg, retryListener);
    }

    public void showErrorDetails(Drawable iconDrawable, @NonNull String msg, String detailMsg, String retryMsg, View.OnClickListener retryListener) {
        if (errorView == null) {
            initErrorView();
        }
        errorView.showError(iconDrawable, msg, detailMsg, retryMsg, retryListener);
    }

    private void initErrorView() {
        // The ViewStub is tried first. Once inflated, the stub leaves the hierarchy, so the
        // fallback finds an already present FullscreenErrorView instead. A RuntimeException is
        // thrown if neither is found.
        ViewStub errorViewStub = (ViewStub) findViewById(R.id.error_container);
        if (errorViewStub != null) {
            errorView = (FullscreenErrorView) errorViewStub.inflate().findViewById(R.id.fullscreen_error_root);
        } else {
            View errorContainer = rootView.findViewById(R.id.fullscreen_error_root);
            if (errorContainer == null || !(errorContainer instanceof FullscreenErrorView)) {
                throw new RuntimeException("cant find error view container in the layout!");
            } else {
                errorView = (FullscreenErrorView) errorContainer;
            }
        }
    }


    public void hideErrorView() {
        if (errorView != null) {
            // Does nothing when no error has been shown yet, since the view is only created on
            // demand.
            errorView.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        showLoadingDialog(null);
    }

    public void showLoadingDialog(String tips) {
        // The flag is set first, and any existing dialog is dismissed before a new one is created.
        loadingShowing = true;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CircleProgressDialog(this);
        DialogCancelWrapper cancelWrapper = DialogCancelWrapper.wrap(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the loading dialog finishes the whole activity rather than just
                // closing the dialog.
                BaseProjectActivity.this.finish();
            }
        });
        loadingDialog.setOnCancelListener(cancelWrapper);
        if (!TextUtils.isEmpty(tips)) {
            loadingDialog.setMessage(tips);
        }
        // attachTo on the wrapper is called only after show().
        loadingDialog.show();
        cancelWrapper.attachTo(loadingDialog);
    }

    public void hideLoadingDialog() {
        // The flag is cleared even when no dialog exists, so isLoading returns false afterwards.
        loadingShowing = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public boolean isLoading() {
        return loadingShowing;
    }

    public void hideTitleBar() {
        titleContainer.setVisibility(View.GONE);
    }

    public void showTitleBar() {
        titleContainer.setVisibility(View.VISIBLE);
    }

    public void showToastDialog(String msg) {
        ToastDialog toastDialog = new ToastDialog(this);
        // Cannot be cancelled by the user and stays up for 1500 milliseconds.
        toastDialog.setCancelable(false);
        toastDialog.setMessage(msg);
        toastDialog.showFor(1500L);
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With flag true, only the listed activities finish; with flag false, every listening
            // activity not in the list finishes. Matching uses getClass().getName(), the fully
            // qualified name, not the simple name used as the request tag in onStop.
            if ("com.mibetro.midrive.finish.activity".equals(intent.getAction())) {
                // sendFinishActivityBroadcast always puts this list, so intents built by that
                // method never carry a null list.
                ArrayList<String> activitiesList = intent.getStringArrayListExtra("activities");
                boolean flag = intent.getBooleanExtra("flag", false);
                if (activitiesList.contains(BaseProjectActivity.this.getClass().getName())) {
                    if (flag) {
                        BaseProjectActivity.this.finish();
                    }
                } else {
                    if (!flag) {
                        BaseProjectActivity.this.finish();
                    }
                }
            }
        }
    };

    /**
     * Pass fully qualified class names. For example, sending flag false with only the main
     * screen's name finishes every other open BaseProjectActivity and keeps the main screen. With
     * no names and flag false, every listening instance finishes; with flag true, none does.
     */
    public static void sendFinishActivityBroadcast(Context context, boolean flag, String... activities) {
        ArrayList<String> activitiesList = new ArrayList<>(Arrays.asList(activities));
        Intent intent = new Intent("com.mibetro.midrive.finish.activity");
        intent.putExtra("flag", flag);
        intent.putStringArrayListExtra("activities", activitiesList);
        // LocalBroadcastManager delivers the intent asynchronously and only to receivers
        // registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
