package com.mibetro.midrive.app.model;

/**
 * Reply of updateDeviceToken; the app reads nothing from it.
 */
public class DeviceTokenResponse {
}
