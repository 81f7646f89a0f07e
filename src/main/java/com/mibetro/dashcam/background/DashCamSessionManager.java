/*
 * Keeps a camera session alive with a timer on the main looper. startKeepAlive sends
 * requestAddressOn; on success it marks the session active, arms a 4-second refresh, reports to
 * the caller and sends a status query. Each refresh runs through KeepAliveHandler into
 * refreshKeepAlive, which repeats the request and rearms itself while the state stays active.
 * cancelKeepAlive and resetState drop the pending timer, raise cancelCount and return to idle;
 * cancelKeepAlive also sends requestAddressOff when a session was active.
 */
package com.mibetro.dashcam.background;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mibetro.dashcam.command.CameraRequest;
import com.mibetro.dashcam.command.QueryStatusTask;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * session保活Manager
 */
public class DashCamSessionManager {

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    private static DashCamSessionManager instance;

    private Context context;
    private Handler handler;
    private int state = STATE_IDLE;
    /**
     * Raised by every cancel or reset; startKeepAlive captures it so that a success arriving after
     * a cancel changes nothing.
     */
    private int cancelCount = 0;

    private static final int MSG_KEEP_ALIVE = 1;

    /**
     * Creates the single instance on first call; later calls return it and ignore their context
     * argument.
     */
    public static DashCamSessionManager getInstance(Context context) {
        if (instance == null)
            instance = new DashCamSessionManager(context);
        return instance;
    }

    private DashCamSessionManager(Context context) {
        // The application context is kept because the singleton outlives any one caller's context.
        this.context = context.getApplicationContext();
        // Timer messages are handled on the main thread whichever thread arms them.
        this.handler = new KeepAliveHandler(Looper.getMainLooper());
    }

    /**
     * Returns false when a session was active and an off request was sent, true when it was
     * already idle; the off request's result is ignored.
     */
    public boolean cancelKeepAlive() {
        handler.removeMessages(MSG_KEEP_ALIVE);
        cancelCount++;
        if (state == STATE_ACTIVE) {
            state = STATE_IDLE;
            new CameraRequest(context, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // dummy
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // dummy
                }
            }).requestAddressOff();
            return false;
        } else {
            state = STATE_IDLE;
            return true;
        }
    }

    /**
     * Same as cancelKeepAlive without sending requestAddressOff and without a result.
     */
    public void resetState() {
        handler.removeMessages(MSG_KEEP_ALIVE);
        cancelCount++;
        this.state = STATE_IDLE;
    }

    /**
     * cb receives (true, 0) on success or (false, errorCode) on failure.
     */
    public void startKeepAlive(ThrowingBiConsumer<Boolean, Integer> cb) {
        // reset here
        handler.removeMessages(MSG_KEEP_ALIVE);

        long t0 = System.currentTimeMillis();
        final int cancels = cancelCount;
        new CameraRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // A cancel or reset since this start leaves the state idle, arms no timer and
                // skips cb.
                if (cancels != cancelCount) {
                    return;
                }
                state = STATE_ACTIVE;
                handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 4000);
                if (cb != null) {
                    try {
                        cb.accept(true, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                initSession();
            }

            @Override
            public void onError(int errorCode, String msg) {
                // Failures are reported no sooner than 300 ms after the start: an error after 120
                // ms is posted with a 180 ms delay, one after 450 ms with none.
                long delta = System.currentTimeMillis() - t0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            try {
                                cb.accept(false, errorCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, delta < 300 ? 300 - delta : 0);
            }
        }).requestAddressOn();
    }

    /**
     * Sends a status query whose result is ignored.
     */
    private void initSession() {
        new QueryStatusTask(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onError(int errorCode, String msg) {

            }
        }).send();
    }

    /**
     * Does nothing unless active, so a timer that fires after a cancel ends the chain.
     */
    private void refreshKeepAlive() {
        if (state != STATE_ACTIVE) {
            return;
        }

        // Removes any pending refresh so only one timer is armed.
        handler.removeMessages(MSG_KEEP_ALIVE);

        new CameraRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // Success rearms after 4 s and an error after 2 s, in both cases only if no cancel
                // made the state idle meanwhile.
                if (state == STATE_ACTIVE) {
                    handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 4000);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (state == STATE_ACTIVE) {
                    handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 2000);
                }
            }
        }).requestAddressOn();
    }

    /**
     * Reports only whether requestOn succeeded, not the Boolean it returned.
     */
    public void pingDevice(ThrowingConsumer<Boolean> cb) {
        new CameraRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (cb != null) {
                    try {
                        cb.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (cb != null) {
                    try {
                        cb.accept(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).requestOn();
    }

    /**
     * Reports only whether requestOff succeeded, not the Boolean it returned.
     */
    public void connectDevice(ThrowingConsumer<Boolean> cb) {
        new CameraRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (cb != null) {
                    try {
                        cb.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (cb != null) {
                    try {
                        cb.accept(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).requestOff();
    }

    /**
     * Inner class so it can call refreshKeepAlive; message codes other than MSG_KEEP_ALIVE are
     * ignored.
     */
    public class KeepAliveHandler extends Handler {
        public KeepAliveHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_KEEP_ALIVE) {
                refreshKeepAlive();
            }
        }
    }
}
