/*
 * Shows the settings screen as a list of rows, plus a logout button. onCreate fixes the row order
 * in itemTypes, reads any saved OTA info from preferences and looks up the version label, and only
 * then builds the adapter. The adapter and the holders map each position to a row type through
 * itemTypes. Binding sets the text and the indicators, and clicking opens another screen or asks
 * for confirmation. Logout and cache clearing both show a loading dialog while their asynchronous
 * work runs, and both hide it in their callbacks.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.Logout;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.AppOtaInfo;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;

    private SettingsAdapter adapter;

    private String versionName;

    /**
     * Row order for the list; a position indexes straight into this list, both when binding and
     * when handling a click.
     */
    private List<Integer> itemTypes = new ArrayList<>();

    /**
     * Row type identifiers. Their numeric values are only used as switch keys and do not set the
     * display order.
     */
    public static final int TYPE_CLEAR_DATA = 0;
    public static final int TYPE_VERSION = 1;
    public static final int TYPE_FEEDBACK = 2;
    public static final int TYPE_ABOUT = 3;
    public static final int TYPE_AGREEMENT = 4;
    public static final int TYPE_USER_RIGHT_CENTER = 5;
    public static final int TYPE_STETHO = 6;

    /**
     * Latest app update info saved in preferences, or null when nothing is saved. It only drives
     * the notification dot on the version row.
     */
    private AppOtaInfo otaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.setting);

        // The "saved.ota.info" key holds JSON text that fastjson turns into AppOtaInfo. An empty
        // or missing value leaves otaInfo null.
        String infoStr = (String) PreferenceUtils.get(this, "saved.ota.info", "");
        if (!TextUtils.isEmpty(infoStr))  {
            otaInfo = JSON.parseObject(infoStr, AppOtaInfo.class);
        }

        // Display order: clear data, version, feedback, agreement, then user right center when
        // that feature is enabled, then about.
        itemTypes.add(TYPE_CLEAR_DATA);
        itemTypes.add(TYPE_VERSION);
        itemTypes.add(TYPE_FEEDBACK);
        itemTypes.add(TYPE_AGREEMENT);
        if (AppUtils.isFeatureSupported(this, "user-right-center")) {
            itemTypes.add(TYPE_USER_RIGHT_CENTER);
        }
        itemTypes.add(TYPE_ABOUT);

        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // The label gets a "V" prefix, for example "V1.2.3". If the package lookup fails,
            // versionName stays null.
            versionName = "V" + packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        initViews();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);

        // The activity itself handles only the exit button here; row clicks go to
        // SettingsViewHolder.
        findViewById(R.id.btn_exit).setOnClickListener(this);
    }

    /**
     * Logout asks for confirmation first. When the application handles the "UUID-token" event the
     * server logout runs; otherwise the app goes straight to the login flow.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_exit) {
            final MessageDialog dialog = new MessageDialog(SettingsActivity.this);
            dialog.setMessage(getString(R.string.usercenter_logout_confirm));
            dialog.setLeftButton(getString(R.string.cancel), null);
            dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BaseApplication.fromContext(SettingsActivity.this)
                            .shouldHandleEvent("UUID-token")) {
                        logout();
                    } else {
                        UserTokenStore.getInstance(SettingsActivity.this).gotoLogin();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * The loading indicator shown here is hidden in both callbacks. Only a successful logout moves
     * to login, and a failure shows the error message and stays on this screen.
     */
    private void logout() {
        showLoading();
        new Logout(SettingsActivity.this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                hideLoadingDialog();
                UserTokenStore.getInstance(SettingsActivity.this).gotoLogin();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideLoadingDialog();
                showToast(errorMessage);
            }
        }).logout();
    }

    /**
     * Local listeners are told to refresh before the cache is cleared. The progress dialog stays
     * up until AppUtils calls back.
     */
    private void clearCache() {
        LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(new Intent().setAction("com.mibetro.midrive.refresh.waterfall"));
        showLoadingDialog(getString(R.string.setting_clear_cache_progress_msg));
        AppUtils.clearAllCache(this, false, new Callable() {
            @Override
            public Object call() throws Exception {
                // The UI update is posted to the activity's handler instead of running in the
                // callback itself, whose calling thread is up to AppUtils.
                SettingsActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        showToastDialog(getString(R.string.setting_clear_cache_success));
                    }
                });
                return null;
            }
        });
    }

    public class SettingsAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SettingsViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public SettingsViewHolder newViewHolder(ViewGroup parent, int viewType) {
            return new SettingsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings, parent, false));
        }

        public void bindHolder(SettingsViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // One row per entry in itemTypes; every row uses the same item_settings layout.
            return itemTypes.size();
        }
    }

    /**
     * The click listener is installed once per holder, and it reads the row type at click time
     * because recycled holders move between positions.
     */
    class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, detail;
        ImageView arrow, notifyDot;
        View divider;

        public SettingsViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            arrow = itemView.findViewById(R.id.list_arrow);
            divider = itemView.findViewById(R.id.divide);
            notifyDot = itemView.findViewById(R.id.notify);
            detail = itemView.findViewById(R.id.detail);

            itemView.setOnClickListener(this);
        }

        /**
         * Every case sets the arrow, the dot and the detail visibility explicitly, because a
         * recycled holder may still carry the detail text or dot of the version row.
         */
        public void bind(int position) {
            switch (itemTypes.get(position)) {
                case TYPE_CLEAR_DATA:
                    title.setText(R.string.setting_clear_data);
                    arrow.setVisibility(View.VISIBLE);
                    notifyDot.setVisibility(View.GONE);
                    detail.setVisibility(View.GONE);
                    break;
                case TYPE_VERSION:
                    title.setText(R.string.setting_version);
                    arrow.setVisibility(View.VISIBLE);
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(versionName);
                    // The dot shows only when saved OTA info exists and CommonUtils.isVersionLess
                    // reports the installed version as lower than the OTA version. The comparison
                    // uses getVersionName's stripped value, not the "V"-prefixed label shown in
                    // detail.
                    if (otaInfo != null && CommonUtils.isVersionLess(getVersionName(), otaInfo.getVersion())) {
                        notifyDot.setVisibility(View.VISIBLE);
                    } else {
                        notifyDot.setVisibility(View.GONE);
                    }
                    break;
                case TYPE_FEEDBACK:
                    title.setText(R.string.setting_feedback);
                    arrow.setVisibility(View.VISIBLE);
                    notifyDot.setVisibility(View.GONE);
                    detail.setVisibility(View.GONE);
                    break;
                case TYPE_ABOUT:
                    title.setText(R.string.about);
                    arrow.setVisibility(View.VISIBLE);
                    notifyDot.setVisibility(View.GONE);
                    detail.setVisibility(View.GONE);
                    break;
                case TYPE_AGREEMENT:
                    title.setText(R.string.app_agreement_and_privacy);
                    arrow.setVisibility(View.VISIBLE);
                    notifyDot.setVisibility(View.GONE);
                    detail.setVisibility(View.GONE);
                    break;
                case TYPE_USER_RIGHT_CENTER:
                    title.setText(R.string.user_right_center);
                    arrow.setVisibility(View.VISIBLE);
                    notifyDot.setVisibility(View.GONE);
                    detail.setVisibility(View.GONE);
                    break;
                case TYPE_STETHO:
                    title.setText("Start stetho.调试用,生产版不会出现");
                    arrow.setVisibility(View.VISIBLE);
                    notifyDot.setVisibility(View.GONE);
                    detail.setVisibility(View.GONE);
                    break;
            }
            // The divider is hidden only on the last row. With six rows, position 5 hides it and
            // positions 0 to 4 show it.
            if (position >= (itemTypes.size() - 1)) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the clicked row's current position, which is then mapped to
            // its type.
            switch (itemTypes.get(getAdapterPosition())) {
                case TYPE_CLEAR_DATA:
                    // Clearing data needs confirmation; cancel has no listener and only closes the
                    // dialog.
                    MessageDialog dialog = new MessageDialog(SettingsActivity.this);
                    dialog.setMessage(getString(R.string.setting_clear_cache_alert));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearCache();
                        }
                    });
                    dialog.show();
                    break;
                case TYPE_VERSION:
                    CommonUtils.startActivity(SettingsActivity.this, UpgradeActivity.class, null);
                    break;
                case TYPE_FEEDBACK:
                    CommonUtils.startActivity(SettingsActivity.this, FeedBackActivity.class, null);
                    break;
                case TYPE_ABOUT:
                    // The About screen gets the "V"-prefixed label under the key "verisonName"
                    // exactly as spelled, so the receiving screen must read that key.
                    Bundle extras = new Bundle();
                    extras.putString("verisonName", versionName);
                    CommonUtils.startActivity(SettingsActivity.this, AboutActivity.class, extras);
                    break;
                case TYPE_AGREEMENT:
                    Intent intent = new Intent(SettingsActivity.this, AgreementActivity.class);
                    // The "agree" extra is set to true when the agreement screen is opened from
                    // settings.
                    intent.putExtra("agree", true);
                    startActivity(intent);
                    break;
                case TYPE_USER_RIGHT_CENTER:
                    CommonUtils.startActivity(SettingsActivity.this, UserRightCenterActivity.class, null);
                    break;
                case TYPE_STETHO:
                    BaseApplication.initStetho();
                    break;
            }
        }
    }

    /**
     * Returns the installed version name without anything after the first "+", or "" when the
     * package lookup fails.
     */
    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // The split takes a regex, so the plus sign is escaped. For example "2.4.0+build7"
            // becomes "2.4.0", and a name with no "+" comes back unchanged.
            return packInfo.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

}
