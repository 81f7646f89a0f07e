/*
 * Renders the dash cam settings list in a RecyclerView and turns taps on its rows into dialogs,
 * screen launches or calls to a SettingChangeListener. The constructor loads paired display-name
 * and device-value string arrays once. setMenus supplies the row order, and setSettings or
 * setSettingsWithTimestamp supply the device's current values and redraw every row.
 * getItemViewType sorts each SettingMenu into label, line or item, bindItem picks the divider, and
 * SettingViewHolder.bind maps each stored device value to its label through findValueIndex. On
 * click, the holder reopens the current choice in a SelectDialog or MessageDialog and hands the
 * listener the chosen device value, or null for action-only rows, together with the menu.
 */
package com.mibetro.dashcam.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.CarDVTimestamp;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.ui.activity.AboutActivity;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.dashcam.ui.activity.DeviceSDCardActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceCameraAngleCheckActivity;
import com.mibetro.dashcam.ui.presenter.impl.AdvancedSettingPresenter;
import com.mibetro.dashcam.ui.view.WifiPassportDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SelectDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the state that every view holder reads: the activity, the menu list and the latest
 * settings snapshot. The holder is an inner class, so bind and onClick read these fields when they
 * run, not when the holder was created. A new snapshot is therefore seen by any dialog callback
 * that fires after it arrives.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {
    /**
     * Used as the context for resources, dialogs, toasts and intents, and as the source of the
     * platform id and of createDeviceIntent.
     */
    private BaseDeviceActivity activity;
    /**
     * Row order of the list. It must be set before the RecyclerView asks for a count, because
     * getItemCount calls size on it directly.
     */
    private List<SettingMenu> menus;
    /**
     * Stays null until setSettings or setSettingsWithTimestamp runs. Every value row treats null
     * as "no data" and shows a blank value with no click listener.
     */
    private MenuSettings settings;
    /**
     * Only setSettingsWithTimestamp assigns this. setSettings leaves the previous timestamp in
     * place.
     */
    private CarDVTimestamp timestamp;
    /**
     * Handed unchanged to WifiPassportDialog when the passport row is tapped. The row itself never
     * shows it.
     */
    private String wifiPassport;

    /**
     * Each Names array pairs index by index with the Values array below it. Values holds the
     * strings the device reports and receives, and Names holds the labels the user sees. Both
     * arrays of a pair need the same length, because an index found in Values is used to read
     * Names.
     */
    private String[] gsensorNames;
    private String[] gsensorValues;
    private String[] lcdPowerNames;
    private String[] lcdPowerValues;
    private String[] wifiNames;
    private String[] wifiValues;
    private String[] videoQualityNames;
    private String[] videoQualityValues;
    private String[] micNames;
    private String[] micValues;
    private String[] volumeNames;
    private String[] volumeValues;
    private String[] speechSensorNames;
    private String[] speechSensorValues;
    private String[] bootMusicNames;
    private String[] bootMusicValues;
    private String[] parkMonitoringNames;
    private String[] parkMonitoringValues;
    private String[] recordTimeNames;
    private String[] recordTimeValues;
    private String[] parkEnterTimeNames;
    private String[] parkEnterTimeValues;
    private String[] wdrNames;
    private String[] wdrValues;
    private String[] p1nHzNames;
    private String[] p1nHzValues;
    private String[] timeLapseNames;
    private String[] timeLapseValues;
    private String[] logoWaterMarkNames;
    private String[] logoWaterMarkValues;

    /**
     * View type ids come out as 0, 1 and 2. Building each from the previous one keeps the three
     * distinct.
     */
    private final int VIEW_TYPE_LINE = 0;
    private final int VIEW_TYPE_LABEL = VIEW_TYPE_LINE + 1;
    private final int VIEW_TYPE_ITEM = VIEW_TYPE_LABEL + 1;

    /**
     * Receives every confirmed change. Every path that reaches it calls it without a null check,
     * so it has to be set before a user can confirm any row.
     */
    private SettingChangeListener settingChangeListener;

    /**
     * Reads every name and value array once from the activity's resources. The arrays are fixed
     * for the adapter's lifetime, so bind and onClick always index the same data.
     */
    public SettingsAdapter(BaseDeviceActivity activity) {
        this.activity = activity;
        gsensorNames = this.activity.getResources().getStringArray(R.array.gsensor_names);
        gsensorValues = this.activity.getResources().getStringArray(R.array.gsensor_values);
        lcdPowerNames = this.activity.getResources().getStringArray(R.array.lcd_power_names);
        lcdPowerValues = this.activity.getResources().getStringArray(R.array.lcd_power_values);
        wifiNames = this.activity.getResources().getStringArray(R.array.pwr_On_wifi_names);
        wifiValues = this.activity.getResources().getStringArray(R.array.apk_pwr_On_wifi_values);
        micNames = this.activity.getResources().getStringArray(R.array.mic_names);
        micValues = this.activity.getResources().getStringArray(R.array.apk_mic_values);
        volumeNames = this.activity.getResources().getStringArray(R.array.vol_names);
        volumeValues = this.activity.getResources().getStringArray(R.array.apk_vol_values);
        videoQualityNames = this.activity.getResources().getStringArray(R.array.video_quality_names);
        videoQualityValues = this.activity.getResources().getStringArray(R.array.apk_video_quality_values);
        // The speech sensor pair is the only one that depends on the platform. For the two
        // platform ids compared here the alternate arrays are loaded, and every other platform
        // gets the default pair. Because the choice is made once, display and selection always use
        // the same pair.
        if ("MAIDashCam1s".equals(this.activity.getPlatform())||"MaiDashCamLowCostDown".equals(this.activity.getPlatform())) {
            speechSensorNames = this.activity.getResources().
                    getStringArray(R.array.speech_senser_0008_names);
            speechSensorValues =
                    this.activity.getResources().getStringArray(R.array.apk_speech_senser_0008_values);
        } else {
            speechSensorNames =
                    this.activity.getResources().getStringArray(R.array.speech_senser_names);
            speechSensorValues =
                    this.activity.getResources().getStringArray(R.array.apk_speech_senser_values);
        }
        bootMusicNames =
                this.activity.getResources().getStringArray(R.array.boot_music_names);
        bootMusicValues =
                this.activity.getResources().getStringArray(R.array.boot_music_values);
        parkMonitoringNames =
                this.activity.getResources().getStringArray(R.array.park_monitoring_names);
        parkMonitoringValues =
                this.activity.getResources().getStringArray(R.array.park_monitoring_values);
        recordTimeNames = this.activity.getResources().getStringArray(R.array.record_time_names);
        recordTimeValues =
                this.activity.getResources().getStringArray(R.array.record_time_values);
        parkEnterTimeNames =
                this.activity.getResources().getStringArray(R.array.parking_entertime_names);
        parkEnterTimeValues =
                this.activity.getResources().getStringArray(R.array.parking_entertime_values);
        wdrNames = this.activity.getResources().getStringArray(R.array.wdr_names);
        wdrValues= this.activity.getResources().getStringArray(R.array.wdr_values);
        p1nHzNames = this.activity.getResources().getStringArray(R.array.p1n_hz_names);
        p1nHzValues = this.activity.getResources().getStringArray(R.array.p1n_hz_values);
        timeLapseNames = this.activity.getResources().getStringArray(R.array.time_lapse_names);
        timeLapseValues = this.activity.getResources().getStringArray(R.array.time_lapse_valuse);
        logoWaterMarkNames = this.activity.getResources().getStringArray(R.array.logo_water_mark_names);
        logoWaterMarkValues = this.activity.getResources().getStringArray(R.array.logo_water_mark_values);
    }

    /**
     * Stores the caller's list reference without notifying. A list set after the adapter is
     * attached shows only on the next notifyDataSetChanged, for example the one in setSettings.
     */
    public void setMenus(List<SettingMenu> menus) {
        this.menus = menus;
    }

    // Returns the index of the value, or 0 when it is not in the array.
    public int findValueIndex(String value, String[] valueArray) {
        // Compares each array element against the value with equals, so the first match wins and
        // duplicate values resolve to the lower index. A null value never matches. For example,
        // value "2" with valueArray {"0", "1", "2"} returns 2, and "7" falls through to the final
        // return.
        for (int i = 0; i < valueArray.length; i++) {
            if (valueArray[i].equals(value)) {
                return i;
            }
        }
        // With this fallback an unrecognised device value is shown as the first label and
        // preselected as index 0 in the dialog. Choosing that first entry then counts as
        // "unchanged" in onClick and sends nothing.
        return 0;
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates so the layout choice lives in createItemViewHolder, which can also be called
        // directly.
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Chooses the layout by view type. Any type other than line or label, including
     * VIEW_TYPE_ITEM, gets the full setting row layout. All three layouts share the same holder
     * class, and only item rows go through bind.
     */
    public SettingViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LINE) {
            return new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_setting_line, parent, false));
        } else if (VIEW_TYPE_LABEL == viewType) {
            return new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_setting_lable, parent, false));
        }
        return new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_setting, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // The entry at this position is compared with two group markers, which make it a label,
        // and with BG_LINE, which makes it a line. Every other menu is an item row. For example,
        // [GROUP_SYSTEN, WIFI_SETTING, BG_LINE] gives types 1, 2 and 0.
        if (SettingMenu.GROUP_SYSTEN.equals(menus.get(position)) || SettingMenu.GROUP_VIDEO.equals(menus.get(position))) {
            return VIEW_TYPE_LABEL;
        } else if (SettingMenu.BG_LINE.equals(menus.get(position))) {
            return VIEW_TYPE_LINE;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {
        bindItem(holder, position);
    }

    // The divider is hidden on an item that is last in the list or followed by a line.
    public void bindItem(SettingViewHolder holder, int position) {
        // A line at position 0 is returned from at once. Lines at later positions match none of
        // the branches below, so no line row is ever bound.
        if (position == 0 && getItemViewType(position) == VIEW_TYPE_LINE) {
            return;
        } else if (VIEW_TYPE_LABEL == getItemViewType(position)) {
            holder.bindLabel(menus.get(position));
        } else if (VIEW_TYPE_ITEM == getItemViewType(position) && (position < getItemCount() - 1)) {
            if (getItemViewType(position + 1) == VIEW_TYPE_LINE) {
                holder.bind(menus.get(position), View.INVISIBLE);
            } else {
                holder.bind(menus.get(position), View.VISIBLE);
            }
        } else if (position == (getItemCount() - 1) && VIEW_TYPE_ITEM == getItemViewType(position)) {
            holder.bind(menus.get(position), View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    /**
     * Replaces all three values and redraws every row. Rebinding refreshes both the value text and
     * whether each row is clickable, since rows without data get their listener removed in bind.
     */
    public void setSettingsWithTimestamp(MenuSettings settings, CarDVTimestamp timestamp, String wifiPassport) {
        this.settings = settings;
        this.timestamp = timestamp;
        this.wifiPassport = wifiPassport;
        this.notifyDataSetChanged();
    }

    /**
     * Leaves the timestamp untouched. The system time row keeps the value from the last
     * setSettingsWithTimestamp call, or stays blank if that was never called.
     */
    public void setSettings(MenuSettings settings, String wifiPassport) {
        this.settings = settings;
        this.wifiPassport = wifiPassport;
        this.notifyDataSetChanged();
    }

    /**
     * The parameter is typed as AdvancedSettingPresenter and stored in a SettingChangeListener
     * field. This compiles only because that presenter implements SettingChangeListener, so this
     * setter accepts no other listener type.
     */
    public void setSettingChangeListener(AdvancedSettingPresenter settingChangeListener) {
        this.settingChangeListener = settingChangeListener;
    }

    /**
     * One holder class serves all three view types. It is also its own click listener, and bind
     * attaches or removes it for each row.
     */
    public class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView valueView;
        View arrowView;
        View dividerView;

        /**
         * Looks up the row's child views once, so each later bind reuses these references.
         */
        public SettingViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
            arrowView = itemView.findViewById(R.id.list_arrow);
            dividerView = itemView.findViewById(R.id.divide);
        }

        public void bindLabel(SettingMenu menu) {

        }

        /**
         * Sets the name, value text and click listener for one menu entry, then the divider. Value
         * rows turn the stored device string into a label with findValueIndex and the matching
         * Names array. Action rows clear the value text and are always clickable.
         */
        public void bind(SettingMenu menu, int dividerViewVisibility) {
            switch (menu) {
                case SCREEN_POWER_DOWN_TIME:
                    nameView.setText(R.string.dc_screen_power_down_title);
                    // Two cases give a blank row: settings still null before the first setSettings
                    // call, or an empty value the device didn't report. The listener is cleared in
                    // that case because holders are recycled. A holder that last showed a
                    // clickable row would otherwise stay clickable.
                    if (settings != null && !TextUtils.isEmpty(settings.getLCDPower())) {
                        // For example, if getLCDPower returns "1" and lcdPowerValues is {"0",
                        // "1"}, findValueIndex gives 1 and the row shows lcdPowerNames[1].
                        valueView.setText(lcdPowerNames[findValueIndex(settings.getLCDPower(), lcdPowerValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case WIFI_SETTING:
                    nameView.setText(R.string.dc_wifi_setting);
                    // Like the other value rows, this one needs a non-empty value before mapping
                    // and enabling the click.
                    if (settings != null && !TextUtils.isEmpty(settings.getApkPwrOnWifi())) {
                        valueView.setText(wifiNames[findValueIndex(settings.getApkPwrOnWifi(), wifiValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                // Action rows clear the value text explicitly, because a recycled holder may still
                // carry a value from another row.
                case SET_WIFI_PASSPORT:
                    nameView.setText(R.string.dc_wifi_passport_title);
                    this.valueView.setText("");
                    this.itemView.setOnClickListener(this);
                    break;
                // The G-sensor row follows the same pattern as the other value rows, mapping
                // getGSensor through the gsensor arrays.
                case GSENSOR:
                    nameView.setText(R.string.dc_gsensor_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getGSensor())) {
                        valueView.setText(gsensorNames[findValueIndex(settings.getGSensor(), gsensorValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case VIDEO_QUALITY:
                    nameView.setText(R.string.dc_video_quality_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getApkRecQuality())) {
                        valueView.setText(videoQualityNames[findValueIndex(settings.getApkRecQuality(), videoQualityValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case AUDIO:
                    nameView.setText(R.string.dc_audio_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getApkGetMic())) {
                        valueView.setText(micNames[findValueIndex(settings.getApkGetMic(), micValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case VOLUME:
                    nameView.setText(R.string.dc_volume_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getApkGetVol())) {
                        valueView.setText(volumeNames[findValueIndex(settings.getApkGetVol(), volumeValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case VOICE_CONTROL:
                    nameView.setText(R.string.dc_speech_senser_title);
                    // Uses whichever speech sensor pair the constructor picked for this platform.
                    if (settings != null && !TextUtils.isEmpty(settings.getApkGetSpeechSens())) {
                        valueView.setText(speechSensorNames[findValueIndex(settings.getApkGetSpeechSens(), speechSensorValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                // Depends on timestamp rather than settings. A row bound before any timestamp
                // arrives stays blank and unclickable until a later setSettingsWithTimestamp
                // redraw.
                case SYSTEMTIME:
                    nameView.setText(R.string.dc_timeStamp_title);
                    if (timestamp != null) {
                        valueView.setText(timestamp.formatDateString(activity));
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                // The calibration, SD status, reset, about and advanced rows carry no value. Their
                // behaviour lives entirely in onClick.
                case CAMERA_CALIBRATE:
                    nameView.setText(R.string.dc_camera_calibrate_title);
                    this.valueView.setText("");
                    this.itemView.setOnClickListener(this);
                    break;
                case SD_STATUS:
                    nameView.setText(R.string.dc_sd_status_title);
                    this.valueView.setText("");
                    this.itemView.setOnClickListener(this);
                    break;
                case RESET:
                    nameView.setText(R.string.dc_reset_title);
                    this.valueView.setText("");
                    this.itemView.setOnClickListener(this);
                    break;
                case ABOUT:
                    nameView.setText(R.string.dc_about_title);
                    this.valueView.setText("");
                    this.itemView.setOnClickListener(this);
                    break;
                case ADVANCED_SETTING:
                    nameView.setText(R.string.dc_advanced_setting_title);
                    this.valueView.setText("");
                    this.itemView.setOnClickListener(this);
                    break;
                case BOOT_MUSIC:
                    nameView.setText(R.string.dc_boot_music_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getBootMusic())) {
                        valueView.setText(bootMusicNames[findValueIndex(settings.getBootMusic(), bootMusicValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case PARK_MONITORING:
                    nameView.setText(R.string.dc_praking_monitor_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getParkMonitoring())) {
                        valueView.setText(parkMonitoringNames[findValueIndex(settings.getParkMonitoring(), parkMonitoringValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                // Uses the same getter, arrays and title as PARK_MONITORING, so both menu entries
                // always show the same value.
                case PARK_MONITORING_ACC:
                    nameView.setText(R.string.dc_praking_monitor_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getParkMonitoring())) {
                        valueView.setText(parkMonitoringNames[findValueIndex(settings.getParkMonitoring(), parkMonitoringValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                // The park enter time row is driven by getPowerOffDelay and mapped through the
                // parking enter time arrays.
                case PARK_MONITOR_ENTERTIME:
                    nameView.setText(R.string.dc_park_enter_time_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getPowerOffDelay())) {
                        valueView.setText(parkEnterTimeNames[findValueIndex(settings.getPowerOffDelay(), parkEnterTimeValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case TIME_LAPSE:
                    nameView.setText(R.string.dc_time_lapse_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getTimelapse())) {
                        valueView.setText(timeLapseNames[findValueIndex(settings.getTimelapse(), timeLapseValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case RECORD_TIME:
                    nameView.setText(R.string.dc_record_time_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getLoopingVideo())) {
                        valueView.setText(recordTimeNames[findValueIndex(settings.getLoopingVideo(), recordTimeValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case WDR:
                    nameView.setText(R.string.dc_wdr_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getWDR())) {
                        valueView.setText(wdrNames[findValueIndex(settings.getWDR(), wdrValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                // Shows the device's language string as is, with no Names mapping. The choices for
                // this row come from the settings' own language list at click time.
                case VOICE_LANGUAGE:
                    nameView.setText(R.string.dc_voice_language_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getApkLanguage())) {
                        valueView.setText(settings.getApkLanguage());
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case P1N:
                    nameView.setText(R.string.dc_p1n_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getP1N())) {
                        valueView.setText(p1nHzNames[findValueIndex(settings.getP1N(), p1nHzValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
                case SD_FORMAT:
                    nameView.setText(R.string.dc_sd_format_title);
                    this.valueView.setText("");
                    this.itemView.setOnClickListener(this);
                    break;
                // The logo watermark row is driven by getApkTimeStampEn and mapped through the
                // logo watermark arrays.
                case LOGO_WATER_MARK:
                    nameView.setText(R.string.dc_logo_water_mark_title);
                    if (settings != null && !TextUtils.isEmpty(settings.getApkTimeStampEn())) {
                        valueView.setText(logoWaterMarkNames[findValueIndex(settings.getApkTimeStampEn(), logoWaterMarkValues)]);
                        this.itemView.setOnClickListener(this);
                    } else {
                        valueView.setText("");
                        this.itemView.setOnClickListener(null);
                    }
                    break;
            }
            // Applied after the switch for every menu. The divider always reflects what bindItem
            // decided, even for a menu with no case here.
            dividerView.setVisibility(dividerViewVisibility);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition resolves the menu at click time, so the holder needs no stored
            // menu of its own and follows rebinding.
            final SettingMenu menu = menus.get(getAdapterPosition());
            switch (menu) {
                case SCREEN_POWER_DOWN_TIME:
                    // Repeats the bind check because settings can be replaced between bind and
                    // click. If the value has since become empty, the tap does nothing.
                    if (settings != null && !TextUtils.isEmpty(settings.getLCDPower())) {
                        // Captured as a final local so the anonymous select listener can compare
                        // the pick against the choice that was current when the dialog opened.
                        final int selectedIndex = findValueIndex(settings.getLCDPower(), lcdPowerValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_screen_power_down_title));
                        dialog.setItemsWithSelection(Arrays.asList(lcdPowerNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                // Picking the current entry only shows the success toast and never
                                // calls the listener. Otherwise the device string from
                                // lcdPowerValues, not the label, is sent. For example, with
                                // selectedIndex 1, picking 2 sends lcdPowerValues[2].
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(lcdPowerValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case WIFI_SETTING:
                    if (settings != null && !TextUtils.isEmpty(settings.getApkPwrOnWifi())) {
                        // The Wi-Fi dialog follows the same open, compare and send sequence, using
                        // the wifi arrays and getApkPwrOnWifi.
                        final int selectedIndex = findValueIndex(settings.getApkPwrOnWifi(), wifiValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_wifi_setting));
                        dialog.setItemsWithSelection(Arrays.asList(wifiNames)
                                , selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(wifiValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                // Opens without any settings check and passes wifiPassport even if it is null.
                // Anything entered there is handled by the dialog itself, not by
                // settingChangeListener.
                case SET_WIFI_PASSPORT:
                    WifiPassportDialog wifiPassportDialog = new WifiPassportDialog(activity, wifiPassport);
                    wifiPassportDialog.setTitle(activity.getString(R.string.dc_wifi_passport_title));
                    wifiPassportDialog.show();
                    break;
                case GSENSOR:
                    if (settings != null && !TextUtils.isEmpty(settings.getGSensor())) {
                        // The G-sensor selection uses the same index comparison, so reselecting
                        // the current sensitivity sends nothing to the device.
                        final int selectedIndex = findValueIndex(settings.getGSensor(), gsensorValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_gsensor_title));
                        dialog.setItemsWithSelection(Arrays.asList(gsensorNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(gsensorValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case VIDEO_QUALITY:
                    if (settings != null && !TextUtils.isEmpty(settings.getApkRecQuality())) {
                        // Video quality sends the chosen videoQualityValues entry, paired by index
                        // with the label the user picked.
                        final int selectedIndex = findValueIndex(settings.getApkRecQuality(), videoQualityValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_video_quality_title));
                        dialog.setItemsWithSelection(Arrays.asList(videoQualityNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(videoQualityValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case AUDIO:
                    if (settings != null && !TextUtils.isEmpty(settings.getApkGetMic())) {
                        final int selectedIndex = findValueIndex(settings.getApkGetMic(), micValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_audio_title));
                        dialog.setItemsWithSelection(Arrays.asList(micNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(micValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case VOLUME:
                    if (settings != null && !TextUtils.isEmpty(settings.getApkGetVol())) {
                        final int selectedIndex = findValueIndex(settings.getApkGetVol(), volumeValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_volume_title));
                        dialog.setItemsWithSelection(Arrays.asList(volumeNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(volumeValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case VOICE_CONTROL:
                    if (settings != null && !TextUtils.isEmpty(settings.getApkGetSpeechSens())) {
                        // The index is looked up in the same speech sensor pair that bind used, so
                        // the preselected entry matches the label shown in the row.
                        final int selectedIndex = findValueIndex(settings.getApkGetSpeechSens(), speechSensorValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_speech_senser_title));
                        dialog.setItemsWithSelection(Arrays.asList(speechSensorNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(speechSensorValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                // The system time row asks for confirmation first. Cancel has no listener, and
                // confirm sends a null value, so the listener acts on the menu alone.
                case SYSTEMTIME:
                    MessageDialog timeDialog = new MessageDialog(activity);
                    timeDialog.setTitle(activity.getString(R.string.dc_timeStamp_title));
                    timeDialog.setMessage(activity.getString(R.string.dc_timeStamp_msg));
                    timeDialog.setLeftButton(activity.getString(R.string.cancel), null);
                    timeDialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settingChangeListener.onSettingSelected(null, menu);
                        }
                    });
                    timeDialog.show();
                    break;
                // Opens the camera angle check screen with the platform id under "plugin" and
                // "extra_flag" set to false.
                case CAMERA_CALIBRATE:
                    Intent intent = activity.createDeviceIntent(DeviceCameraAngleCheckActivity.class);
                    intent.putExtra("plugin", activity.getPlatform());
                    intent.putExtra("extra_flag", false);
                    activity.startActivity(intent);
                    break;
                // Opens the SD card status screen with a device intent and no extra data.
                case SD_STATUS:
                    Intent intent4SDStatus = activity.createDeviceIntent(DeviceSDCardActivity.class);
                    activity.startActivity(intent4SDStatus);
                    break;
                // Reset also waits for confirmation and then sends null with the menu. Cancel does
                // nothing.
                case RESET:
                    MessageDialog messageDialog = new MessageDialog(activity);
                    messageDialog.setMessage(activity.getString(R.string.dc_reset_dialog_title));
                    messageDialog.setLeftButton(activity.getString(R.string.cancel), null);
                    messageDialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settingChangeListener.onSettingSelected(null, menu);
                        }
                    });
                    messageDialog.show();
                    // The screen is kept on as soon as the dialog shows, whether or not the user
                    // confirms. Nothing in this adapter turns it back off.
                    activity.getWindow().getDecorView().setKeepScreenOn(true);
                    break;
                // Each extra is added only when present: version only when non-empty, versionDate
                // and channel only when non-null. With settings still null, About opens with none
                // of them.
                case ABOUT:
                    Intent aboutIntent = activity.createDeviceIntent(AboutActivity.class);
                    if (settings != null) {
                        if (!TextUtils.isEmpty(settings.getFWversion())) {
                            aboutIntent.putExtra("version", settings.getFWversion());
                        }
                        if (settings.getFWversionDate() != null) {
                            aboutIntent.putExtra("versionDate", settings.getFWversionDate());
                        }
                        if (settings.getApkBranchId() != null) {
                            aboutIntent.putExtra("channel", settings.getApkBranchId());
                        }
                    }

                    activity.startActivity(aboutIntent);
                    break;
                // No dialog: the tap forwards straight to the listener with a null value.
                case ADVANCED_SETTING:
                    settingChangeListener.onSettingSelected(null, menu);
                    break;
                case BOOT_MUSIC:
                    if (settings != null && !TextUtils.isEmpty(settings.getBootMusic())) {
                        // Boot music uses the same pattern. Its dialog lists every bootMusicNames
                        // entry and preselects the device's current one.
                        final int selectedIndex = findValueIndex(settings.getBootMusic(), bootMusicValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_boot_music_title));
                        dialog.setItemsWithSelection(Arrays.asList(bootMusicNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(bootMusicValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case PARK_MONITORING:
                    if (settings != null && !TextUtils.isEmpty(settings.getParkMonitoring())) {
                        final int selectedIndex = findValueIndex(settings.getParkMonitoring(), parkMonitoringValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_praking_monitor_title));
                        dialog.setItemsWithSelection(Arrays.asList(parkMonitoringNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(parkMonitoringValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                // Same dialog, arrays and getter as PARK_MONITORING, so choosing either menu
                // changes the same setting value. Only the menu passed to the listener differs.
                case PARK_MONITORING_ACC:
                    if (settings != null && !TextUtils.isEmpty(settings.getParkMonitoring())) {
                        final int selectedIndex = findValueIndex(settings.getParkMonitoring(), parkMonitoringValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_praking_monitor_title));
                        dialog.setItemsWithSelection(Arrays.asList(parkMonitoringNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(parkMonitoringValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case PARK_MONITOR_ENTERTIME:
                    if (settings != null && !TextUtils.isEmpty(settings.getPowerOffDelay())) {
                        final int selectedIndex = findValueIndex(settings.getPowerOffDelay(), parkEnterTimeValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        // The dialog title comes from its own string, not the row title used in
                        // bind.
                        dialog.setTitle(activity.getString(R.string.dc_park_enter_time_dilog_title));
                        dialog.setItemsWithSelection(Arrays.asList(parkEnterTimeNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(parkEnterTimeValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case TIME_LAPSE:
                    if (settings != null && !TextUtils.isEmpty(settings.getTimelapse())) {
                        // Time lapse follows the same rule: an unknown device value preselects
                        // index 0, and choosing index 0 counts as unchanged.
                        final int selectedIndex = findValueIndex(settings.getTimelapse(), timeLapseValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_time_lapse_title));
                        dialog.setItemsWithSelection(Arrays.asList(timeLapseNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(timeLapseValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case RECORD_TIME:
                    if (settings != null && !TextUtils.isEmpty(settings.getLoopingVideo())) {
                        final int selectedIndex = findValueIndex(settings.getLoopingVideo(), recordTimeValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_record_time_title));
                        dialog.setItemsWithSelection(Arrays.asList(recordTimeNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(recordTimeValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case WDR:
                    if (settings != null && !TextUtils.isEmpty(settings.getWDR())) {
                        final int selectedIndex = findValueIndex(settings.getWDR(), wdrValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_wdr_title));
                        dialog.setItemsWithSelection(Arrays.asList(wdrNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != selectedIndex) {
                                    settingChangeListener.onSettingSelected(wdrValues[position], menu);
                                } else {
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                // The current language must be known before the list is considered at all.
                case VOICE_LANGUAGE:
                    if (settings != null && !TextUtils.isEmpty(settings.getApkLanguage())) {
                        // With no list, or a single entry, there is nothing to choose. The break
                        // leaves the switch without opening a dialog.
                        if(settings.getApkLanguageList() == null || settings.getApkLanguageList().length <=1){
                            break;
                        }
                        // Linear search for the current language, defaulting to 0 when it isn't
                        // listed. For example, list {"a", "b", "c"} and current "c" give index 2.
                        int mLocalLanguageIndex = 0;
                        for(int i = 0;i< settings.getApkLanguageList().length;i++){
                            if(settings.getApkLanguageList()[i].equals(settings.getApkLanguage())){
                                mLocalLanguageIndex = i;
                                break;
                            }
                        }
                        final int selectedIndex = mLocalLanguageIndex;
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_voice_language_title));
                        // The dialog shows the raw language strings from settings, so each label
                        // and the value sent are the same string.
                        dialog.setItemsWithSelection(Arrays.asList(settings.getApkLanguageList()),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    // Reads the settings field when the pick happens. If settings
                                    // was replaced while the dialog was open, the string comes
                                    // from the new list at the chosen position.
                                    settingChangeListener.onSettingSelected(settings.getApkLanguageList()[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                case P1N:
                    if (settings != null && !TextUtils.isEmpty(settings.getP1N())) {
                        final int selectedIndex = findValueIndex(settings.getP1N(), p1nHzValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        // As with park enter time, the dialog title uses its own string.
                        dialog.setTitle(activity.getString(R.string.dc_p1n_hz_select_title));
                        dialog.setItemsWithSelection(Arrays.asList(p1nHzNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(p1nHzValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                // SD format is another confirm-first action. The confirm button uses the dc_format
                // label, and confirming sends null with the menu.
                case SD_FORMAT:
                    MessageDialog sdFormatMsgDialog = new MessageDialog(activity);
                    sdFormatMsgDialog.setMessage(activity.getString(R.string.dc_sd_format_alert));
                    sdFormatMsgDialog.setLeftButton(activity.getString(R.string.cancel), null);
                    sdFormatMsgDialog.setRightButton(activity.getString(R.string.dc_format), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settingChangeListener.onSettingSelected(null, menu);
                        }
                    });
                    sdFormatMsgDialog.show();
                    // Keeps the screen on from the moment the dialog shows, as the reset row does.
                    activity.getWindow().getDecorView().setKeepScreenOn(true);
                    break;
                // The watermark choice sends the logoWaterMarkValues entry at the picked index.
                case LOGO_WATER_MARK:
                    if (settings != null && !TextUtils.isEmpty(settings.getApkTimeStampEn())) {
                        final int selectedIndex = findValueIndex(settings.getApkTimeStampEn(), logoWaterMarkValues);
                        SelectDialog dialog = new SelectDialog(activity);
                        dialog.setTitle(activity.getString(R.string.dc_logo_water_mark_title));
                        dialog.setItemsWithSelection(Arrays.asList(logoWaterMarkNames),
                                selectedIndex);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if(position != selectedIndex){
                                    settingChangeListener.onSettingSelected(logoWaterMarkValues[position], menu);
                                }else{
                                    activity.showToast(activity.getString(R.string.modify_success));
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;

            }
        }
    }

    /**
     * Called once per confirmed change. value is a device string from one of the Values arrays or
     * from the language list, or null for the action rows (system time, reset, SD format, advanced
     * setting). In those cases menu alone identifies the request.
     */
    public interface SettingChangeListener {
        void onSettingSelected(String value, SettingMenu menu);
    }
}
