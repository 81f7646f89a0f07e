package com.mibetro.dashcam.model;

/**
 * Record state of a text-family camera: its mode ("Videomode", "VIDEO", "Capturemode", "CAMERA",
 * "BURST", "TIMELAPSE", ...) and its record status ("Recording", "Standby", ...).
 */
public class CarDVRecordStatus {
    private String mode;
    private String status;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
