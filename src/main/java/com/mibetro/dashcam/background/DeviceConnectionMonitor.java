/*
 * Tracks whether the camera answers through timed requests driven by four handler messages on the
 * main looper. probeDeviceWithListener sends a SimpleOkRequest. Depending on the result and the
 * longTerm flag, it goes online with a 10 s poll or a 15 s keep-alive, or offline with a 5 s
 * reconnect or a 7.5 s slow retry. PollHandler routes each message back into pollDevice,
 * probeDeviceWithListener or retryConnection, so the cycle repeats until cancelled. Each request
 * start first clears every pending message, so one chain runs at a time. cancelPolling and
 * resetState also raise generation so callbacks still in flight do not schedule more.
 */
package com.mibetro.dashcam.background;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mibetro.dashcam.network.api.DeviceStatusRequest;
import com.mibetro.dashcam.network.api.HeartbeatRequest;
import com.mibetro.dashcam.network.api.SessionRequest;
import com.mibetro.dashcam.network.api.SimpleOkRequest;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * 摄像机连接状态轮询Manager
 */
public class DeviceConnectionMonitor {

    /**
     * STATE_RETRYING is set only by a successful probeDevice and STATE_ERROR only by its failure.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_OFFLINE = 2;
    public static final int STATE_RETRYING = 3;
    public static final int STATE_ERROR = 4;

    private static DeviceConnectionMonitor instance;

    private Context context;
    private Handler handler;
    /**
     * Consecutive failure count shared by pollDevice and retryConnection; a success in either
     * resets it to 0.
     */
    private int retryCount;

    /**
     * Raised by cancelPolling and resetState. Request callbacks started before the raise drop
     * their state changes and scheduling.
     */
    private int generation;

    /**
     * Each code is mapped to its action in PollHandler.handleMessage.
     */
    private static final int MSG_POLL = 1;
    private static final int MSG_RECONNECT = 2;
    private static final int MSG_KEEP_ALIVE = 3;
    private static final int MSG_SLOW_RETRY = 4;

    private int state = STATE_IDLE;

    /**
     * Creates the single instance on first call; later calls return it and ignore their context
     * argument.
     */
    public static DeviceConnectionMonitor getInstance(Context context) {
        if (instance == null)
            instance = new DeviceConnectionMonitor(context);
        return instance;
    }

    private DeviceConnectionMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new PollHandler(Looper.getMainLooper());
    }

    /**
     * cb receives (true, 0) on success or (false, errorCode) on failure; with longTerm a success
     * also arms the 15 s keep-alive.
     */
    public void probeDevice(ThrowingBiConsumer<Boolean, Integer> cb, boolean longTerm) {
        cancelScheduledMessages();

        long t0 = System.currentTimeMillis();
        final int gen = generation;
        new SessionRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean id) {
                // Only the state change and scheduling are dropped for a stale generation; cb is
                // still called.
                if (gen == generation) {
                    state = STATE_RETRYING;
                    if (longTerm) {
                        handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 15000);
                    }
                }
                if (cb != null) {
                    try {
                        cb.accept(true, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                // The error branch sets STATE_ERROR and delays cb so that it comes at least 300 ms
                // after the start, e.g. 200 ms after an error at 100 ms.
                state = STATE_ERROR;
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
        }).execute();
    }

    /**
     * cb gets true whenever the request completes, even if it returned false, and false only on
     * error; the online or offline result shows only in state.
     */
    public void probeDeviceWithListener(ThrowingConsumer<Boolean> cb, boolean longTerm) {
        cancelScheduledMessages();
        final int gen = generation;

        new SimpleOkRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean b) {
                if (gen == generation) {
                    // longTerm picks the slower pair of timers: 15 s keep-alive or 7.5 s slow
                    // retry, instead of 10 s poll or 5 s reconnect.
                    if (longTerm) {
                        if (b) {
                            state = STATE_ONLINE;
                            handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 15000);
                        } else {
                            state = STATE_OFFLINE;
                            handler.sendEmptyMessageDelayed(MSG_SLOW_RETRY, 7500);
                        }
                    } else {
                        if (b) {
                            state = STATE_ONLINE;
                            handler.sendEmptyMessageDelayed(MSG_POLL, 10000);
                        } else {
                            state = STATE_OFFLINE;
                            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 5000);
                        }
                    }
                }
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
                if (gen == generation) {
                    state = STATE_OFFLINE;
                    if (longTerm) {
                        handler.sendEmptyMessageDelayed(MSG_SLOW_RETRY, 7500);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 5000);
                    }
                }
                if (cb != null) {
                    try {
                        cb.accept(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute();
    }

    /**
     * Runs only while online, so a poll message left over after going offline or idle does
     * nothing.
     */
    public void pollDevice() {
        if (state != STATE_ONLINE)
            return;

        cancelScheduledMessages();
        final int gen = generation;

        new DeviceStatusRequest(context, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean status) {
                if (gen != generation)
                    return;
                if (status) {
                    retryCount = 0;
                } else {
                    // From a count of 0, three failed polls raise it to 3 and keep polling every
                    // 10 s. The fourth goes offline and schedules a reconnect instead of another
                    // poll.
                    if (retryCount > 2) {
                        state = STATE_OFFLINE;
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 5000);
                        return;
                    } else {
                        retryCount++;
                    }
                }
                handler.sendEmptyMessageDelayed(MSG_POLL, 10000);
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (gen != generation)
                    return;
                if (retryCount > 2) {
                    state = STATE_OFFLINE;
                    handler.sendEmptyMessageDelayed(MSG_RECONNECT, 5000);
                    return;
                } else {
                    retryCount++;
                }
                handler.sendEmptyMessageDelayed(MSG_POLL, 10000);
            }
        }).sendRequest();
    }

    /**
     * Does nothing while idle; it never changes state itself.
     */
    private void retryConnection() {
        if (state == STATE_IDLE)
            return;

        cancelScheduledMessages();

        new HeartbeatRequest(
                context,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        if (aBoolean) {
                            retryCount = 0;
                        } else {
                            // When the count is above 3, a failure stops the chain and no message
                            // is left pending. Otherwise a false result retries in 15 s and an
                            // error in 7.5 s.
                            if (retryCount > 3) {
                                return;
                            } else {
                                retryCount++;
                            }
                        }
                        handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 15000);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        if (retryCount > 3) {
                            return;
                        } else {
                            retryCount++;
                        }
                        handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 7500);
                    }
                }).execute();
    }

    /**
     * Returns false when the device was online and a SessionRequest was sent, whose result is
     * ignored; returns true otherwise. The state ends idle either way.
     */
    public boolean cancelPolling() {
        cancelScheduledMessages();
        generation++;
        if (state == STATE_ONLINE) {
            state = STATE_IDLE;
            new SessionRequest(context, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {

                }

                @Override
                public void onError(int errorCode, String msg) {

                }
            }).execute();
            return false;
        } else {
            state = STATE_IDLE;
            return true;
        }
    }

    /**
     * Same as cancelPolling without sending a request or returning a result.
     */
    public void resetState() {
        cancelScheduledMessages();
        generation++;
        this.state = STATE_IDLE;
    }

    /**
     * Clears all four message codes; called before each request start so timers from an earlier
     * chain cannot run twice.
     */
    public void cancelScheduledMessages() {
        handler.removeMessages(MSG_KEEP_ALIVE);
        handler.removeMessages(MSG_POLL);
        handler.removeMessages(MSG_RECONNECT);
        handler.removeMessages(MSG_SLOW_RETRY);
    }

    /**
     * Inner class so each message can call back into this monitor's methods.
     */
    public class PollHandler extends Handler {
        public PollHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_POLL) {
                pollDevice();
            } else if (msg.what == MSG_RECONNECT) {
                probeDeviceWithListener(null, false);
            } else if (msg.what == MSG_SLOW_RETRY) {
                probeDeviceWithListener(null, true);
            } else if (msg.what == MSG_KEEP_ALIVE) {
                retryConnection();
            }
        }
    }
}
