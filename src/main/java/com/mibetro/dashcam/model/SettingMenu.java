/*
 * Lists setting entries as enum constants, with blank lines only grouping them visually. Each
 * constant's ordinal() follows declaration order, so inserting or reordering constants shifts the
 * ordinal of every later one. Appending at the end, after the trailing comma the language permits,
 * leaves existing ordinals intact.
 */
package com.mibetro.dashcam.model;

public enum SettingMenu {
    SCREEN_POWER_DOWN_TIME,
    WIFI_SETTING,
    SET_WIFI_PASSPORT,
    GSENSOR,
    VIDEO_QUALITY,
    AUDIO,
    VOLUME,
    VOICE_CONTROL,
    SYSTEMTIME,
    CAMERA_CALIBRATE,
    SD_STATUS,
    RESET,
    ABOUT,
    BOOT_MUSIC,
    VIDEO_SETTING,
    VIDEO_CODE,
    VIDEO_RESOLUTION,
    PARK_MONITORING,
    PARK_MONITOR_ENTERTIME,
    PARK_MONITOR_THRESHOLD,
    TIME_LAPSE,
    ADAS,
    ADAS_ALERT,
    ADAS_DISPLAY,
    ADAS_LIMBER_LAUNCH,
    ADAS_LANE_DEPARTURE,
    ADAS_LIMBER_CRASH,
    ELECTRONIC_DOG,
    ELECTRONIC_DOG_ALERT,
    ELECTRONIC_DOG_PHOTO,
    ELECTRONIC_DOG_RATELIMIT,
    SD_FORMAT,

    P1N,
    REARVIEW,
    BACKSENSORREC,

    ADVANCED_SETTING,
    RECORD_TIME,
    WDR,

    FATIGUE_DRIVING,
    VOICE_LANGUAGE,
    PARK_MONITORING_ACC,

    SCREEN_BRIGHTLNESS,
    SCREEN_SAVER,
    LOGO_WATER_MARK,
    BG_LINE,

    GROUP_VIDEO,
    GROUP_SYSTEN,
}
