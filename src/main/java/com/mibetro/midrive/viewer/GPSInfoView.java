/*
 * Draws position and speed text over video playback from GPS data that comes with the data source.
 * setDataSource starts a background task that reads the GPS bytes through VideoUtils.getGps and
 * splits them into 36-byte records, stored in a SparseArray keyed by each record's time field. On
 * the main thread, the loaded array replaces the view's records only if the source has not changed
 * in the meantime, and a non-empty result starts a repaint loop that runs once a second. onDraw
 * asks the position provider for the playback second and draws the matching record, right-aligned
 * at the top edge.
 */
package com.mibetro.midrive.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;

import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import tv.danmaku.ijk.media.viewer.VideoUtils;

public class GPSInfoView extends View {
    private static final String TAG = GPSInfoView.class.getSimpleName();

    private static final int MSG_UPDATE = 1;
    /**
     * Fixed length of one GPS record in the loaded byte stream.
     */
    private static final int GPS_RECORD_SIZE = 36;
    /**
     * The handler is bound to the thread that builds the view and drives the MSG_UPDATE repaint
     * loop.
     */
    private final Handler handler = new MessageHandler(this);
    private Paint textPaint;
    private Paint strokePaint;

    private SparseArray<GpsRecord> gpsRecords;
    private String dataSource;
    private PositionProvider positionProvider;

    public void onTimerMessage(Message message) {
        switch (message.what) {
            case MSG_UPDATE:
                // Schedules the next tick before repainting, so the loop keeps running every 1000
                // ms until setDataSource removes MSG_UPDATE or the view is garbage-collected.
                handler.sendEmptyMessageDelayed(MSG_UPDATE, 1000);
                invalidate();
                break;
            default:
                break;
        }
    }

    public GPSInfoView(Context context) {
        super(context);
        initPaints();
    }

    public GPSInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GPSInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setTextSize(CommonUtils.sp2px(getResources(), 14f));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.white_60_transparent));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setTextAlign(Paint.Align.RIGHT);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.gps_bord));
        strokePaint.setTextSize(CommonUtils.sp2px(getResources(), 14f));
        strokePaint.setStrokeWidth(1);

        gpsRecords = new SparseArray<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (positionProvider != null) {
            // Converts milliseconds to a whole second to use as the lookup key. For example, 12750
            // ms gives 12, which shows only a record whose time field is 12.
            int second = (int) Math.floor(positionProvider.getCurrentPosition() / 1000d);
            GpsRecord record = gpsRecords.get(second);
            if (record != null && record.getVersion() >0) {
                String locationMessage = "-,-";
                String speedMessage = "- km/h";
                // If the fix status is zero or below, the dashed placeholders are drawn instead of
                // coordinates and speed.
                if (record.getFixStatus() > 0) {
                    locationMessage = record.getLatitudeRef() + record.getLatitude() + "," + record.getLongitudeRef() + record.getLongitude();
                    speedMessage = record.getSpeed() + "km/h";
                }
                // Each line is drawn first with the stroke paint and then with the fill paint at
                // the same spot, so the text gets an outline. x is the view's width because both
                // paints align right, and the two baselines sit 14 sp and 32 sp down.
                canvas.drawText(locationMessage, getWidth(), CommonUtils.sp2px(getResources(), 14f), strokePaint);
                canvas.drawText(speedMessage, getWidth(), CommonUtils.sp2px(getResources(), 32f), strokePaint);

                canvas.drawText(locationMessage, getWidth(), CommonUtils.sp2px(getResources(), 14f), textPaint);
                canvas.drawText(speedMessage, getWidth(), CommonUtils.sp2px(getResources(), 32f), textPaint);
            }
        }
    }

    public void setDataSource(String dataSource, PositionProvider positionProvider) {
        // The provider is replaced even when the source is empty. An empty source or the same
        // source as before keeps the current records and timer unchanged.
        this.positionProvider = positionProvider;
        if (TextUtils.isEmpty(dataSource)) return;
        if (!dataSource.equals(this.dataSource)) {
            this.dataSource = dataSource;
            gpsRecords.clear();
            // Clears the old records and stops the repaint loop before the load starts, so nothing
            // stale is drawn while the new source loads.
            handler.removeMessages(MSG_UPDATE);
            GpsLoadTask task = new GpsLoadTask();
            task.execute(dataSource);
        }
    }

    public static boolean isEmpty(byte[] array) {
        if (array == null || array.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * With bigEnding true, b[0] is the least significant byte: 01 00 00 00 gives 1. With false,
     * b[3] is the least significant byte. The array needs at least four bytes.
     */
    public static int bytesToInt(byte[] b, boolean bigEnding) {
        if (bigEnding) {
            return (b[0] & 0xff) | ((b[1] & 0xff) << 8) // |表示安位或
                    | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
        } else {
            return (b[3] & 0xff) | ((b[2] & 0xff) << 8) // | 表示安位或
                    | ((b[1] & 0xff) << 16) | ((b[0] & 0xff) << 24);
        }
    }

    /**
     * end is inclusive, so (src, 0, 3) returns four bytes. It returns null when either index is
     * outside the array or begin comes after end.
     */
    public static byte[] subBytes(byte[] src, int begin, int end) {
        if (src == null) return null;
        if (begin < 0 || begin >= src.length) return null;

        if (end < 0 || end >= src.length) return null;

        if (begin > end) return null;

        byte[] bs = new byte[end - begin + 1];
        for (int i = begin; i <= end; i++) {
            bs[i - begin] = src[i];
        }
        return bs;
    }

    /**
     * Writes each byte as two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF". Null or empty
     * input gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        if (!isEmpty(bytes)) {
            for (int i = 0; i < bytes.length; i++) {
                buffer.append(String.format("%02X", bytes[i]));
            }
        }
        return buffer.toString();
    }

    public static byte[] subBytesFrom(byte[] bytes, int begin) {
        return copyBytes(bytes, begin, bytes.length - begin);
    }

    /**
     * System.arraycopy throws if begin plus count runs past the array.
     */
    public static byte[] copyBytes(byte[] bytes, int begin, int count) {
        byte[] result = new byte[count];
        System.arraycopy(bytes, begin, result, 0, count);
        return result;
    }


    private static class MessageHandler extends Handler {
        WeakReference<GPSInfoView> viewRef;

        private MessageHandler(GPSInfoView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            // The weak reference lets pending timer messages avoid keeping a detached view alive.
            // Once the view is collected the message is dropped, and the loop stops because
            // nothing reschedules it.
            if (viewRef == null) return;

            GPSInfoView view = viewRef.get();
            if (view == null) return;
            view.onTimerMessage(message);
        }
    }

    private class GpsLoadTask extends AsyncTask<String, Void, SparseArray<GpsRecord>> {
        /**
         * Set on the background thread and read in onGpsLoaded, so the result can be matched
         * against the view's current source.
         */
        private String source;

        @Override
        protected SparseArray<GpsRecord> doInBackground(String... params) {
            return loadGps(params);
        }

        @Override
        protected void onPostExecute(SparseArray<GpsRecord> gpsRecords) {
            onGpsLoaded(gpsRecords);
        }

        private int recordCount(int bytes) {
            // This is ceiling division. For example, 80 bytes gives 2 full records plus 1 partial,
            // so 3.
            int count = bytes / GPS_RECORD_SIZE;
            if (bytes % GPS_RECORD_SIZE != 0) {
                count++;
            }
            return count;
        }

        private String formatCoordinate(int coordinate) {
            // The value divided by 100000 is treated as degrees whose fractional part holds
            // minutes/100. For example, 3130500 gives 31.305, so 31 degrees plus 0.305*100/60 =
            // 0.50833. That fraction is rounded to 4 places, and the result is "31.5083".
            double degree = (double) coordinate / 100000;
            double degree2 = ((double) (int) degree);
            degree = (degree - degree2) * 100 / 60;
            degree2 += (double) Math.round((float) degree * 10000) / 10000;
            return String.format("%.4f", degree2);
        }

        private GpsRecord parseRecord(byte[] gpsBytes) {
            if (gpsBytes != null && gpsBytes.length == GPS_RECORD_SIZE) {
                GpsRecord record = new GpsRecord();
                // Layout: bytes 0-3 version, 4-7 fix status, 8-11 time, 12-15 speed, 16 latitude
                // reference character, 17-20 latitude, 21 longitude reference, 22-25 longitude.
                // Bytes 26-35 are not read.
                int version = bytesToInt(subBytes(gpsBytes, 0, 3), true);
                // Fields are filled only for version 1. Any other version still returns a record,
                // holding whatever GpsRecord has by default.
                if (version == 1) {
                    record.setVersion(version);
                    record.setFixStatus(bytesToInt(subBytes(gpsBytes, 4, 7), true));
                    record.setTime(bytesToInt(subBytes(gpsBytes, 8, 11), true));
                    // Divides the raw speed by 1000 and rounds it. For example, 54321 becomes 54
                    // km/h.
                    record.setSpeed(Math.round(bytesToInt(subBytes(gpsBytes, 12, 15), true) / 1000f));
                    record.setLatitudeRef((char) gpsBytes[16]);
                    record.setLatitude(formatCoordinate(bytesToInt(subBytes(gpsBytes, 17, 20), true)));
                    record.setLongitudeRef((char) gpsBytes[21]);
                    record.setLongitude(formatCoordinate(bytesToInt(subBytes(gpsBytes, 22, 25), true)));
                }
                Logger.debug(TAG, "xxxx gps data = " + bytesToHex(gpsBytes) + "  - " + record.toString());
                return record;
            } else {
                return null;
            }
        }

        protected SparseArray<GpsRecord> loadGps(String... params) {
            source = params[0];
            byte[] bytes = VideoUtils.getGps(params[0]);
            // The source is checked against the view's current dataSource after the read. If the
            // source changed during the read, the result is dropped as null.
            if (!params[0].equals(dataSource) || bytes == null || bytes.length <= 0) {
                return null;
            }
            SparseArray<GpsRecord> records = new SparseArray<>();
            int count = recordCount(bytes.length);
            for (int i = 0; i < count; i++) {
                int end = (i + 1) * GPS_RECORD_SIZE;
                GpsRecord gpsRecord;
                // This branch handles the final chunk, which may be short. With 80 bytes, i = 2
                // covers bytes 72-79, and that 8-byte slice makes parseRecord return null, so it
                // is skipped. If the length is an exact multiple of 36, the last chunk lands here
                // too and is still a full 36 bytes.
                if (end > bytes.length - 1) {
                    gpsRecord = parseRecord(subBytes(bytes, i * GPS_RECORD_SIZE, bytes.length - 1));
                    if (gpsRecord != null) {
                        // This fills a task-local array, and a later record with the same time
                        // replaces an earlier one.
                        records.put(gpsRecord.getTime(), gpsRecord);
                    }
                } else {
                    gpsRecord = parseRecord(subBytes(bytes, i * GPS_RECORD_SIZE, end - 1));
                    if (gpsRecord != null) {
                        records.put(gpsRecord.getTime(), gpsRecord);
                    }
                }
            }
            return records;
        }

        protected void onGpsLoaded(SparseArray<GpsRecord> gpsRecords) {
            super.onPostExecute(gpsRecords);
            // A null result, or a source changed since the task started, leaves the view's records
            // as they are.
            if (gpsRecords == null || !source.equals(dataSource)) {
                return;
            }
            GPSInfoView.this.gpsRecords = gpsRecords;
            if (gpsRecords.size() > 0) {
                // The repaint loop starts only when at least one record was parsed.
                handler.sendEmptyMessage(MSG_UPDATE);
            }
        }
    }
}
