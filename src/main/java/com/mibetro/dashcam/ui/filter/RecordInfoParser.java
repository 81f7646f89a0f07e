package com.mibetro.dashcam.ui.filter;

import android.text.TextUtils;

import java.net.DatagramPacket;
import java.nio.charset.Charset;

/**
 * Reads the state a text-family camera broadcasts by UDP: one line of "key=value" pairs joined by
 * ';' (id, time, mode, record, share, snapshot, ip), ending with "sum=" and the byte sum (mod 256)
 * of everything before it. A datagram whose id was already seen is OLD.
 */
public class RecordInfoParser {
    public enum Status {
        NEW, OLD
    }

    public static long lastId = -1;
    public static long lastTime = -1;

    private static final String SUM = ";sum=";

    public static String parse(DatagramPacket packet) {
        return new String(packet.getData(), packet.getOffset(), packet.getLength(), Charset.forName("UTF-8")).trim();
    }

    /**
     * 0 when the datagram is whole, -1 otherwise.
     */
    public static int checkSum(String data) {
        int index = data == null ? -1 : data.lastIndexOf(SUM);
        if (index < 0) {
            return -1;
        }
        int sum = 0;
        for (byte b : data.substring(0, index).getBytes(Charset.forName("UTF-8"))) {
            sum = (sum + (b & 0xFF)) % 256;
        }
        return String.valueOf(sum).equals(data.substring(index + SUM.length())) ? 0 : -1;
    }

    public static Status getStatus(String data) {
        long id = parseLong(value(data, "id"));
        long time = parseLong(value(data, "time"));
        if (id == lastId && time <= lastTime) {
            return Status.OLD;
        }
        lastId = id;
        lastTime = time;
        return Status.NEW;
    }

    public static String parseMode(String data) {
        return value(data, "mode");
    }

    public static String parseRecordStatus(String data) {
        return value(data, "record");
    }

    public static String parseShortRecordName(String data) {
        return value(data, "share");
    }

    public static String parseSnapshotPath(String data) {
        return value(data, "snapshot");
    }

    public static String parseIpAddress(String data) {
        return value(data, "ip");
    }

    private static String value(String data, String key) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        for (String pair : data.split(";")) {
            if (pair.startsWith(key + "=")) {
                String value = pair.substring(key.length() + 1);
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
