/*
 * Tests whether the internet can be reached by sending a HEAD request to a randomly chosen probe
 * URL on an AsyncTask background thread, then reports to a Callback on the main thread. start runs
 * a new CheckTask and stores the callback. probe opens the connection with a timeout taken from a
 * shared step counter and records elapsedMillis. notifyResult, reached through onPostExecute, then
 * calls onAvailable or onUnavailable.
 */
package com.mibetro.dashcam.network;

import android.os.AsyncTask;

import com.mibetro.midrive.base.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class InternetChecker {

    /**
     * Public and not final, so other code may replace the list; one entry is picked at random on
     * each check.
     */
    public static String[] PROBE_URLS = {
            "http://wwww.baidu.com",
            "http://www.sina.com.cn",
            "http://www.qq.com/"
    };
    /**
     * Static, so all checkers and all their tasks share one step cycle.
     */
    private static int timeoutStep = 0;

    public interface Callback {
        void onAvailable();

        void onUnavailable(long elapsed);
    }

    private CheckTask checkTask;
    private Callback listener;
    /**
     * Written by probe on the background thread and read in notifyResult on the main thread after
     * it.
     */
    private long elapsedMillis;

    public class CheckTask extends AsyncTask<String, Object, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return probe(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            notifyResult(aBoolean);
        }

        protected Boolean probe(String... params) {
            long startTime = System.currentTimeMillis();
            Random random = new Random();
            String originUrl = PROBE_URLS[random.nextInt(PROBE_URLS.length)];
            Logger.debug("ApiInternetCheck:" + originUrl);
            try {
                URL url = new URL(originUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // the timeout grows by 300 ms with every check, cycling through 1..4 steps
                if (timeoutStep > 3) {
                    timeoutStep = 0;
                }
                timeoutStep++;
                // Steps 1, 2, 3 and 4 give 300, 600, 900 and 1200 ms; the fifth check resets to
                // step 1 and 300 ms.
                urlConnection.setConnectTimeout(300 * timeoutStep);
                urlConnection.setReadTimeout(300 * timeoutStep);
                urlConnection.setRequestMethod("HEAD");
                urlConnection.setUseCaches(false);
                urlConnection.connect();
                // The status code is only logged, so any HTTP response, even an error status,
                // counts as available; only an exception leads to false.
                Logger.debug("ApiInternetCheck:" + urlConnection.getResponseCode());
                elapsedMillis = System.currentTimeMillis() - startTime;
                return true;
            } catch (MalformedURLException e) {
                Logger.debug("ApiInternetCheck error:", e);
            } catch (IOException e) {
                Logger.debug("ApiInternetCheck error:", e);
            }
            Logger.debug("ApiInternetCheck fail");
            elapsedMillis = System.currentTimeMillis() - startTime;
            return false;
        }

        /**
         * Runs on the main thread; the elapsed time is passed only to onUnavailable.
         */
        protected void notifyResult(final Boolean result) {
            if (result) {
                if (listener != null) {
                    listener.onAvailable();
                }
            } else {
                if (listener != null) {
                    listener.onUnavailable(elapsedMillis);
                }
            }
        }
    }

    /**
     * Every call starts a new task and replaces the stored callback, so results from any running
     * task go to the latest callback.
     */
    public void start(Callback callback) {
        checkTask = new CheckTask();
        checkTask.execute();
        this.listener = callback;
    }

    /**
     * cancel(true) interrupts the probe, and a cancelled AsyncTask skips onPostExecute, so neither
     * callback runs.
     */
    public void cancel() {
        checkTask.cancel(true);
    }

}
