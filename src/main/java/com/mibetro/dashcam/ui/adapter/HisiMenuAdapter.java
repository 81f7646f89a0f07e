/*
 * Adapter for the Hisi settings list. setMenus(List) decides which rows appear, and the second
 * setMenus supplies the menu values, device attributes and Wi-Fi key. Each row is described on
 * demand by describe: title, menu key, display names and the values matching them. Binding turns
 * the current value into its name, and a tap either opens a choice dialog, shows information, asks
 * for confirmation, or passes the row straight to the listener. Nothing is sent to the camera
 * here.
 */
package com.mibetro.dashcam.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.model.hisi.HisiDeviceAttr;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.dashcam.ui.activity.AboutActivity;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.dashcam.ui.view.WifiPassportDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SelectDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Settings list of a Hisi camera. A choice row shows the menu value by its name and offers the
 * other choices; the chosen value goes to the SettingChangeListener. Rows that need a
 * confirmation ask first and pass a null value; about and the Wi-Fi password are shown here.
 */
public class HisiMenuAdapter extends RecyclerView.Adapter<HisiMenuAdapter.MenuHolder> {

    /**
     * The value is the chosen entry from the row's values array, or null for rows that only ask
     * for an action.
     */
    public interface SettingChangeListener {
        void onSettingSelected(String value, SettingMenu menu);
    }

    /**
     * These view types pick the layout: separator line, group label, or setting row.
     */
    private static final int TYPE_LINE = 0;
    private static final int TYPE_LABEL = 1;
    private static final int TYPE_ITEM = 2;

    private BaseDeviceActivity activity;
    private List<SettingMenu> menus = new ArrayList<>();
    /**
     * This is a flattened copy of hisiMenu, rebuilt on each bind and shared by all holders.
     * onClick reads whatever the latest bind produced.
     */
    private JSONObject values = new JSONObject();
    /**
     * This stays null until the second setMenus is called. Rows that need a value stay unclickable
     * until then.
     */
    private HisiMenu hisiMenu;
    private HisiDeviceAttr deviceAttr;
    private String wifiKey;
    private SettingChangeListener settingChangeListener;

    public HisiMenuAdapter(BaseDeviceActivity activity) {
        this.activity = activity;
    }

    public void setSettingChangeListener(SettingChangeListener listener) {
        this.settingChangeListener = listener;
    }

    /**
     * This replaces the row list; the null case is guarded only in getItemCount.
     */
    public void setMenus(List<SettingMenu> menus) {
        this.menus = menus;
        notifyDataSetChanged();
    }

    /**
     * This changes the data behind the rows but not the row list.
     */
    public void setMenus(HisiMenu hisiMenu, HisiDeviceAttr deviceAttr, String wifiKey) {
        this.hisiMenu = hisiMenu;
        this.deviceAttr = deviceAttr;
        this.wifiKey = wifiKey;
        notifyDataSetChanged();
    }

    /**
     * Title, menu item and the names and values offered; null arrays for a row with no choice.
     */
    private Object[] describe(SettingMenu menu) {
        // For choice rows, names[i] is the label for values[i]. The two resource arrays must have
        // the same order and length, or the shown name and the sent value disagree.
        switch (menu) {
            case WIFI_SETTING: return row(R.string.dc_wifi_setting, "wifibootenable", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case BOOT_MUSIC: return row(R.string.dc_boot_music_title, "bootmusic", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case AUDIO: return row(R.string.dc_audio_title, "audioin_mute", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case SCREEN_POWER_DOWN_TIME: return row(R.string.dc_screen_power_down_title, "screenautosleep_time", R.array.lcd_power_names, R.array.hisi_screen_time_values);
            case GSENSOR: return row(R.string.dc_gsensor_title, "collision_level", R.array.gsensor_names, R.array.hisi_level_values);
            case VOLUME: return row(R.string.dc_volume_title, "volume", R.array.vol_names, R.array.hisi_level_values);
            case VOICE_CONTROL: return row(R.string.dc_speech_senser_title, "voicecontrolenable", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case P1N: return row(R.string.dc_p1n_title, "p1N0enable", R.array.p1n_hz_names, R.array.hisi_on_off_values);
            case BACKSENSORREC: return row(R.string.dc_back_sensor_rec_title, "backsensorrec", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case REARVIEW: return row(R.string.dc_rearview_title, "rearview", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case RECORD_TIME: return row(R.string.dc_record_time_title, "splittime", R.array.record_time_names, R.array.hisi_split_time_values);
            case PARK_MONITOR_THRESHOLD: return row(R.string.dc_park_threshold_title, "parking_threshold", R.array.gsensor_names, R.array.hisi_level_values);
            case PARK_MONITOR_ENTERTIME: return row(R.string.dc_park_enter_time_title, "parking_entertime", R.array.parking_entertime_names, R.array.hisi_parking_entertime_values);
            case WDR: return row(R.string.dc_wdr_title, "wdr_enable", R.array.wdr_names, R.array.hisi_on_off_values);
            case FATIGUE_DRIVING: return row(R.string.dc_fatigue_driving_title, "car_warning", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case SCREEN_BRIGHTLNESS: return row(R.string.dc_screen_brightness_title, "lcdbrightness", R.array.vol_names, R.array.hisi_level_values);
            case SCREEN_SAVER: return row(R.string.dc_screen_saver_title, "screensaver_time", R.array.lcd_power_names, R.array.hisi_screen_time_values);
            case TIME_LAPSE: return row(R.string.dc_time_lapse_title, "lapserec_on", R.array.hisi_on_off_names, R.array.hisi_on_off_values);
            case LOGO_WATER_MARK: return row(R.string.dc_logo_water_mark_title, "logo_watermark", R.array.logo_water_mark_names, R.array.hisi_on_off_values);
            // The supported-language list serves as both names and values, so the shown text is
            // the value itself; before the menu loads both are null and the row offers no choice.
            case VOICE_LANGUAGE: return new Object[]{R.string.dc_voice_language_title, "language_default",
                    hisiMenu == null ? null : hisiMenu.getLanguage_support(), hisiMenu == null ? null : hisiMenu.getLanguage_support()};
            // This row has a key but no arrays, so it shows no value text and ends in a
            // confirmation.
            case SYSTEMTIME: return row(R.string.dc_timeStamp_title, "systime", 0, 0);
            case SET_WIFI_PASSPORT: return row(R.string.dc_wifi_passport_title, null, 0, 0);
            case VIDEO_SETTING: return row(R.string.dc_video_setting, null, 0, 0);
            case ADVANCED_SETTING: return row(R.string.dc_advanced_setting_title, null, 0, 0);
            case PARK_MONITORING: return row(R.string.dc_praking_monitor_title, null, 0, 0);
            case ADAS: return row(R.string.dc_adas_title, null, 0, 0);
            case ELECTRONIC_DOG: return row(R.string.dc_electronic_dog_title, null, 0, 0);
            case SD_FORMAT: return row(R.string.dc_sd_format_title, null, 0, 0);
            case RESET: return row(R.string.dc_reset_title, null, 0, 0);
            // ABOUT, and any SettingMenu not listed above, falls here.
            default: return row(R.string.dc_about_title, null, 0, 0);
        }
    }

    /**
     * Resource id 0 stands for "no array" and gives null instead of loading anything.
     */
    private Object[] row(int title, String item, int names, int values) {
        return new Object[]{title, item, names == 0 ? null : activity.getResources().getStringArray(names),
                values == 0 ? null : activity.getResources().getStringArray(values)};
    }

    @Override
    public int getItemViewType(int position) {
        SettingMenu menu = menus.get(position);
        if (menu == SettingMenu.BG_LINE) {
            return TYPE_LINE;
        }
        // Every menu other than the line and the two groups is a setting row.
        return menu == SettingMenu.GROUP_VIDEO || menu == SettingMenu.GROUP_SYSTEN ? TYPE_LABEL : TYPE_ITEM;
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A line row's layout is assumed to have no name view, which bind relies on.
        int layout = viewType == TYPE_LINE ? R.layout.dc_item_setting_line
                : viewType == TYPE_LABEL ? R.layout.dc_item_setting_lable : R.layout.dc_item_setting;
        return new MenuHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        holder.bind(menus.get(position));
    }

    @Override
    public int getItemCount() {
        return menus == null ? 0 : menus.size();
    }

    /**
     * Each holder keeps the SettingMenu it last bound, so a tap acts on the current row even after
     * recycling.
     */
    public class MenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView valueView;
        private SettingMenu menu;

        public MenuHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
        }

        public void bind(SettingMenu menu) {
            this.menu = menu;
            // Group labels only set their heading and get no value or click handling.
            if (menu == SettingMenu.GROUP_VIDEO || menu == SettingMenu.GROUP_SYSTEN) {
                nameView.setText(menu == SettingMenu.GROUP_VIDEO ? R.string.dc_video_setting : R.string.dc_setting);
                return;
            }
            // A missing name view marks the separator line, which has nothing to fill.
            if (nameView == null) {
                return;
            }
            // fastjson turns the bean into a JSONObject keyed by its property names, which the
            // item keys in describe must match.
            values = hisiMenu == null ? new JSONObject() : (JSONObject) JSON.toJSON(hisiMenu);
            Object[] row = describe(menu);
            nameView.setText((Integer) row[0]);
            String value = row[1] == null ? null : values.getString((String) row[1]);
            String[] names = (String[]) row[2];
            // The value's place in the values array picks the name. For example, a value at index
            // 2 shows names[2]; a value not found, or a row without arrays, shows empty text.
            int index = names == null ? -1 : Arrays.asList((String[]) row[3]).indexOf(value);
            valueView.setText(index >= 0 ? names[index] : "");
            // SYSTEMTIME has no arrays but still counts as needing data, so it waits for hisiMenu
            // like the choice rows.
            boolean needsValue = names != null || menu == SettingMenu.SYSTEMTIME;
            // Setting null clears a listener left over from a recycled holder.
            itemView.setOnClickListener(!needsValue || hisiMenu != null ? this : null);
        }

        @Override
        public void onClick(View v) {
            // The row is described again at tap time, so a menu loaded after bind is used.
            Object[] row = describe(menu);
            final String[] names = (String[]) row[2];
            final String[] choices = (String[]) row[3];
            if (names != null) {
                // The key's current value is looked up the same way bind does; -1 means no entry
                // is pre-selected.
                final int selected = Arrays.asList(choices).indexOf(values.getString((String) row[1]));
                SelectDialog dialog = new SelectDialog(activity);
                dialog.setTitle(activity.getString((Integer) row[0]));
                dialog.setItemsWithSelection(Arrays.asList(names), selected);
                dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Re-picking the current entry, or a negative position, sends nothing.
                        if (position >= 0 && position != selected) {
                            settingChangeListener.onSettingSelected(choices[position], menu);
                        }
                    }
                });
                dialog.show();
            } else if (menu == SettingMenu.SET_WIFI_PASSPORT) {
                WifiPassportDialog dialog = new WifiPassportDialog(activity, wifiKey);
                dialog.setTitle(activity.getString(R.string.dc_wifi_passport_title));
                dialog.show();
            } else if (menu == SettingMenu.ABOUT) {
                // The device intent is opened whether or not attributes are known; without them it
                // carries no extras.
                Intent intent = activity.createDeviceIntent(AboutActivity.class);
                if (deviceAttr != null) {
                    if (!TextUtils.isEmpty(deviceAttr.getSoftversion())) {
                        intent.putExtra("version", deviceAttr.getSoftversion());
                    }
                    try {
                        // A "yyyyMMdd" date is sent as epoch milliseconds of that day's midnight
                        // in the default time zone. A missing or malformed date leaves the extra
                        // out.
                        intent.putExtra("versionDate", new SimpleDateFormat("yyyyMMdd", Locale.US).parse(deviceAttr.getSoftversion_date()).getTime());
                    } catch (ParseException | NullPointerException e) {
                        // no date reported
                    }
                    if (deviceAttr.getDevchannel() != null) {
                        intent.putExtra("channel", deviceAttr.getDevchannel());
                    }
                }
                activity.startActivity(intent);
            } else if (menu == SettingMenu.SYSTEMTIME || menu == SettingMenu.SD_FORMAT || menu == SettingMenu.RESET) {
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setMessage(activity.getString(menu == SettingMenu.SYSTEMTIME ? R.string.dc_timeStamp_msg
                        : menu == SettingMenu.SD_FORMAT ? R.string.dc_sd_format_msg : R.string.dc_reset_dialog_title));
                dialog.setLeftButton(activity.getString(R.string.cancel), null);
                dialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingChangeListener.onSettingSelected(null, menu);
                    }
                });
                dialog.show();
            } else {
                settingChangeListener.onSettingSelected(null, menu);
            }
        }
    }
}
