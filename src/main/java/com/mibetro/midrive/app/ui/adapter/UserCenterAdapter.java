/*
 * Drives a user-center menu list whose rows come, in order, from the user_center_list string
 * array. Each entry is a key that picks the row's layout through getItemViewType and
 * onCreateViewHolder, its content in the holder's bind, and its target screen in the holder's
 * onClick. Two flags, devicesVisible and hasNewMessage, together with the account read from
 * accountCache, are shared state read during binding. The setters and refreshHeader only store
 * state and re-bind the affected rows through refreshItem. Construction fills the keys and starts
 * a user-info request whose success re-binds the header row.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.AllUserInfoRequest;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AllUserInfo;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.WebViewCookie;
import com.mibetro.midrive.app.ui.activity.DevicesActivity;
import com.mibetro.midrive.app.ui.activity.HelpersActivity;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.app.ui.activity.NotifyMsgActivity;
import com.mibetro.midrive.app.ui.activity.OauthCenterActivity;
import com.mibetro.midrive.app.ui.activity.ParkMonitorActivity;
import com.mibetro.midrive.app.ui.activity.PluginSelecterActivity;
import com.mibetro.midrive.app.ui.activity.SettingsActivity;
import com.mibetro.midrive.app.ui.activity.UserInfoEditActivity;
import com.mibetro.midrive.app.ui.activity.WebViewActivity;
import com.mibetro.midrive.app.ui.activity.gallery.LocalGalleryActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneActivity;
import com.mibetro.midrive.app.ui.activity.vehicle.VehiclesActivity;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class UserCenterAdapter extends RecyclerView.Adapter<UserCenterAdapter.UserCenterViewHolder> {

    /**
     * These strings are compared against the entries of user_center_list. An entry matching none
     * of them gets the plain item layout, binds nothing and does nothing when tapped.
     */
    public static final String HEADER_KEY = "header";
    public static final String HEADER_MESSAGE_KEY = "header_message";
    public static final String DEVICES_KEY = "devices";
    public static final String VEHICLES_KEY = "vehicles";
    public static final String PARK_MONITOR_KEY = "park_monitor";
    public static final String LOCALE_GALLERY_KEY = "locale_gallery";
    public static final String MESSAGE_KEY = "message";
    public static final String HELPER_KEY = "helper";
    public static final String SETTING_KEY = "setting";
    public static final String ZONE_KEY = "zone";
    public static final String SPACE_KEY = "space";
    public static final String OAUTH_CENTER_KEY = "oauth_center";
    public static final String BBS_KEY = "bbs";

    /**
     * Returned by getItemViewType and used by onCreateViewHolder to choose a layout; any key other
     * than header, header-message or space falls to VIEW_TYPE_ITEM.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_HEADER_MESSAGE = 1;
    public static final int VIEW_TYPE_SPACE = 2;
    public static final int VIEW_TYPE_ITEM = 3;

    /**
     * When true, the devices row shows its notify mark; the flag does not show or hide the row
     * itself.
     */
    private boolean devicesVisible;
    /**
     * Read by two rows: the message row uses it for its notify mark, and the header-message row
     * uses it to pick its message icon.
     */
    private boolean hasNewMessage;

    private MainActivity activity;
    /**
     * Index i holds the key of row i; getItemCount, getItemViewType, bind, onClick and refreshItem
     * all read it, so the list defines both row order and row identity.
     */
    private List<String> menuKeys = new ArrayList<>();
    private AccountCache accountCache;
    private ImageDisplayer imageLoader;

    /**
     * Calls loadUserInfo at once, so the keys are in place before the RecyclerView first asks for
     * getItemCount.
     */
    public UserCenterAdapter(MainActivity activity) {
        this.activity = activity;

        // Consulted again each time a header row binds or its avatar or name is tapped, so the
        // header shows the account as cached at that moment.
        accountCache = AccountCache.getInstance(activity);
        imageLoader = ServiceProvider.getImageDisplayer(activity);

        loadUserInfo();
    }

    /**
     * Appends each key of the array to menuKeys in array order, then starts the full user-info
     * request.
     */
    public void loadUserInfo() {
        for (String key : activity.getResources().getStringArray(R.array.user_center_list)) {
            menuKeys.add(key);
        }
        AllUserInfoRequest request = new AllUserInfoRequest(activity, new ResultCallback<AllUserInfo>() {
            @Override
            public void onSuccess(AllUserInfo result) {
                // The result itself is not read; re-binding the header row makes bind pull the
                // avatar and names from accountCache. Only the HEADER_KEY row is refreshed, not a
                // HEADER_MESSAGE_KEY row.
                refreshItem(HEADER_KEY);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        request.requestAllUserInfo();
    }

    @Override
    public UserCenterAdapter.UserCenterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header, header-message and space each have their own layout, and all other keys share
        // item_home_user. Each is inflated against the parent without attaching, so the
        // RecyclerView adds it itself.
        if (viewType == VIEW_TYPE_HEADER) {
            return new UserCenterAdapter.UserCenterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_user_header, parent, false));
        } else if (viewType == VIEW_TYPE_HEADER_MESSAGE) {
            return new UserCenterAdapter.UserCenterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_user_header_message, parent, false));
        } else if (viewType == VIEW_TYPE_SPACE) {
            return new UserCenterAdapter.UserCenterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false));
        }
        return new UserCenterAdapter.UserCenterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_user, parent, false));
    }

    @Override
    public void onBindViewHolder(UserCenterAdapter.UserCenterViewHolder holder, int position) {
        // All binding goes through the holder, which reads menuKeys and the adapter's flags
        // directly.
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // One row per key, header and space entries included.
        return menuKeys.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The choice is made by key, not by position, so header and space rows are recognised
        // wherever they sit in the array.
        String key = menuKeys.get(position);
        if (HEADER_KEY.equals(key)) {
            return VIEW_TYPE_HEADER;
        }
        if (HEADER_MESSAGE_KEY.equals(key)) {
            return VIEW_TYPE_HEADER_MESSAGE;
        }
        if (SPACE_KEY.equals(key)) {
            return VIEW_TYPE_SPACE;
        }
        return VIEW_TYPE_ITEM;
    }

    public void refreshItem(String key) {
        // indexOf finds only the first occurrence of a key. A key absent from the array gives -1
        // and is skipped, so the setters do nothing visible when their row is not configured.
        int index = menuKeys.indexOf(key);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void setDevicesVisible(boolean devicesVisible) {
        this.devicesVisible = devicesVisible;
        // Re-binds only the devices row; every other row keeps its bound state.
        refreshItem(DEVICES_KEY);
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
        refreshItem(MESSAGE_KEY);
        // Both rows display the flag, so both must be re-bound.
        refreshItem(HEADER_MESSAGE_KEY);
    }

    public void refreshHeader() {
        // Same as refreshItem(HEADER_KEY), so a HEADER_MESSAGE_KEY row is not refreshed by it.
        refreshItem(HEADER_KEY);
    }

    public class UserCenterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconView;
        private TextView titleView;
        private ImageView notifyMarkView;
        private ImageView messageIconView;
        private View buttonView;

        /**
         * All four layouts go through this constructor, so a field stays null when its layout
         * lacks that id. The space and default cases in bind touch none of these fields.
         */
        public UserCenterViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.name);
            buttonView = itemView.findViewById(R.id.btn);
            notifyMarkView = (ImageView) itemView.findViewById(R.id.notify_mark);
            messageIconView = (ImageView) itemView.findViewById(R.id.message);
        }

        /**
         * Holders are recycled, so every item case sets icon, title, notify-mark visibility, the
         * row click listener and button visibility rather than relying on the inflated defaults. A
         * case that skipped one would keep the value bound for an earlier row.
         */
        public void bind(int position) {
            String key = menuKeys.get(position);
            switch (key) {
                case DEVICES_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_device);
                    titleView.setText(activity.getString(R.string.my_device));
                    if (devicesVisible) {
                        notifyMarkView.setVisibility(View.VISIBLE);
                    } else {
                        notifyMarkView.setVisibility(View.GONE);
                    }
                    itemView.setOnClickListener(this);
                    // Only the devices row shows the extra button, which opens the plugin selector
                    // without closing the drawer.
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(new Intent(activity, PluginSelecterActivity.class));
                        }
                    });
                    buttonView.setVisibility(View.VISIBLE);
                    break;
                case VEHICLES_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_vehicle);
                    titleView.setText(activity.getString(R.string.my_car));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case PARK_MONITOR_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_park_monitor);
                    titleView.setText(activity.getString(R.string.park_monitor));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case LOCALE_GALLERY_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_locale_gallery);
                    titleView.setText(activity.getString(R.string.usercenter_locale_gallery));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case MESSAGE_KEY:
                    // This early VISIBLE is overridden just below by the hasNewMessage check.
                    notifyMarkView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.mipmap.ic_usercenter_notify_msg);
                    titleView.setText(activity.getString(R.string.usercenter_notify_msg));
                    if (hasNewMessage) {
                        notifyMarkView.setVisibility(View.VISIBLE);
                    } else {
                        notifyMarkView.setVisibility(View.GONE);
                    }
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case HELPER_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_user_help);
                    titleView.setText(activity.getString(R.string.usercenter_help));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case SETTING_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_setting);
                    titleView.setText(activity.getString(R.string.setting));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case OAUTH_CENTER_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_oauth_center);
                    titleView.setText(activity.getString(R.string.usercenter_oauth_center));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case ZONE_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_zone);
                    titleView.setText(activity.getString(R.string.my_zone));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case BBS_KEY:
                    iconView.setImageResource(R.mipmap.ic_usercenter_bbs);
                    titleView.setText(activity.getString(R.string.usercenter_bbs));
                    notifyMarkView.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                    buttonView.setVisibility(View.GONE);
                    break;
                case HEADER_KEY:
                case HEADER_MESSAGE_KEY:
                    // With no account user, the header's icon and title are left unchanged.
                    if (accountCache.getAccountUser() != null) {
                        String avatarUrl = accountCache.getAccountUserInfo().getFaceImageUrl();
                        String nickName = accountCache.getAccountUser().getNickName();
                        String userName = accountCache.getAccountUser().getUserName();
                        // An empty avatar URL leaves the current icon in place; otherwise the
                        // image loader fills iconView.
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            Logger.log("Fregmentuser", "avatarUrl = " + avatarUrl);
                            imageLoader.displayThumbnailRefresh(avatarUrl, iconView, false);
                        }
                        // The nickname wins over the user name, and if both are empty the title is
                        // left as it was.
                        if (!TextUtils.isEmpty(nickName)) {
                            titleView.setText(nickName);
                        } else if (!TextUtils.isEmpty(userName)) {
                            titleView.setText(userName);
                        }
                    }

                    // The avatar and the name both open the user-info editor, but only when an
                    // account user exists at tap time; otherwise the tap does nothing.
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (accountCache.getAccountUser() != null) {
                                CommonUtils.startActivity(activity, UserInfoEditActivity.class, null);
                                activity.closeDrawer();
                            }
                        }
                    });
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (accountCache.getAccountUser() != null) {
                                CommonUtils.startActivity(activity, UserInfoEditActivity.class, null);
                                activity.closeDrawer();
                            }
                        }
                    });
                    // Only the header-message row has the message icon. It picks the new-message
                    // drawable from hasNewMessage and opens the notification list when tapped.
                    if (HEADER_MESSAGE_KEY.equals(key)) {
                        if (hasNewMessage) {
                            messageIconView.setImageResource(R.drawable.ic_usercenter_message_new);
                        } else {
                            messageIconView.setImageResource(R.drawable.ic_usercenter_message);
                        }
                        messageIconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.startActivity(activity, NotifyMsgActivity.class, null);
                                activity.closeDrawer();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so the key matches the row's current place even
            // if items moved after it was bound.
            String key = menuKeys.get(getAdapterPosition());
            switch (key) {
                case DEVICES_KEY:
                    CommonUtils.startActivity(activity, DevicesActivity.class, null);
                    activity.closeDrawer();
                    break;
                case VEHICLES_KEY:
                    CommonUtils.startActivity(activity, VehiclesActivity.class, null);
                    activity.closeDrawer();
                    break;
                case PARK_MONITOR_KEY:
                    CommonUtils.startActivity(activity, ParkMonitorActivity.class, null);
                    activity.closeDrawer();
                    break;
                case LOCALE_GALLERY_KEY:
                    // The gallery start is wrapped in requestPermissions with
                    // WRITE_EXTERNAL_STORAGE, so it runs inside the activity's permission
                    // handling.
                    activity.requestPermissions(new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            CommonUtils.startActivity(activity, LocalGalleryActivity.class, null);
                            activity.closeDrawer();
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case MESSAGE_KEY:
                    CommonUtils.startActivity(activity, NotifyMsgActivity.class, null);
                    activity.closeDrawer();
                    break;
                case HELPER_KEY:
                    // With an empty helper list the tap does nothing and the drawer stays open.
                    if (MiDrive.getInstance(activity).getHelperList().size() > 0) {
                        CommonUtils.startActivity(activity, HelpersActivity.class, null);
                        activity.closeDrawer();
                    }
                    break;
                case SETTING_KEY:
                    CommonUtils.startActivity(activity, SettingsActivity.class, null);
                    activity.closeDrawer();
                    break;
                case OAUTH_CENTER_KEY:
                    CommonUtils.startActivity(activity, OauthCenterActivity.class, null);
                    activity.closeDrawer();
                    break;
                case ZONE_KEY:
                    CommonUtils.startActivity(activity, MyZoneActivity.class, null);
                    activity.closeDrawer();
                    break;
                case BBS_KEY:
                    // Builds a cookie named access_token for the forum page, with its URL and
                    // domain taken from the loaded app config and path "/". It passes the cookie,
                    // the URL and the page title to the web view through the Bundle keys below.
                    // Unlike the other rows, the drawer is not closed.
                    AppConfigs appConfigs = AppConfigLoader.getInstance((Context) activity).getConfig();
                    WebViewCookie cookie = new WebViewCookie();
                    cookie.setUrl(appConfigs.appParamList.h5bbs);
                    cookie.setName("access_token");
                    cookie.setDomain(appConfigs.appParamList.h5bbsCookieDomain);
                    cookie.setPath("/");
                    Bundle args = new Bundle();
                    args.putString("page_initial_title", activity.getString(R.string.usercenter_bbs));
                    args.putString("url", appConfigs.appParamList.h5bbs);
                    args.putParcelable("access_token_for_web_cookie", cookie);
                    CommonUtils.startActivity(activity, WebViewActivity.class, args);
                    break;
                default:
                    break;
            }
        }
    }

}
