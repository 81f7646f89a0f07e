/*
 * Process-wide Wi-Fi watcher. A lazily created singleton registers itself for network-state, scan,
 * Wi-Fi-state and configuration broadcasts and fans each one out to its own listener list. It
 * tracks the connected SSID, which it reads at construction when Wi-Fi is already connected and
 * then updates from network-state broadcasts. Connection listeners are matched by SSID and are
 * told either of a connection or of an authentication failure, which is read by reflection from
 * the saved configurations. release unregisters the receiver and clears the singleton, so the next
 * getInstance builds a fresh one.
 */
package com.mibetro.midrive.base.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

public class AppWifiManager extends BroadcastReceiver {
    private static final String TAG = AppWifiManager.class.getSimpleName();
    private static AppWifiManager instance;
    /**
     * Fallback action strings, replaced in the static block by reading the hidden WifiManager
     * constants through reflection.
     */
    public static String CONFIGURED_NETWORKS_ACTION = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    public static String LINK_CONFIGURATION_ACTION = "android.net.wifi.LINK_CONFIGURATION_CHANGED";
    /**
     * If the reflective read fails, a password failure is reported only for a disableReason equal
     * to Integer.MAX_VALUE.
     */
    public static int DISABLED_AUTH_FAILURE = Integer.MAX_VALUE;
    static {
        // Each lookup has its own try, so one missing hidden field still lets the others be read.
        try {
            CONFIGURED_NETWORKS_ACTION = (String)ReflectionUtils.getFieldValue(WifiManager.class.getName(), null, "CONFIGURED_NETWORKS_CHANGED_ACTION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LINK_CONFIGURATION_ACTION = (String)ReflectionUtils.getFieldValue(WifiManager.class.getName(), null, "LINK_CONFIGURATION_CHANGED_ACTION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            DISABLED_AUTH_FAILURE = (Integer)ReflectionUtils.getFieldValue(WifiConfiguration.class.getName(), null, "DISABLED_AUTH_FAILURE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized. The first call creates the instance and registers the receiver, and later
     * calls ignore their context.
     */
    public static AppWifiManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppWifiManager(context);
        }
        return instance;
    }

    private Context context;
    private WifiManager wifiManager;
    private String ssid;
    private List<WifiStateListener> wifiStateListeners = new ArrayList<>();
    private List<ScanResultsListener> scanListeners = new ArrayList<>();
    private List<WifiConnectionListener> connectionListeners = new ArrayList<>();
    private List<SsidListener> ssidListeners = new ArrayList<>();

    private AppWifiManager(Context context) {
        // The application context is kept so that this long-lived receiver does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        wifiManager = ((WifiManager)this.context.getSystemService(context.WIFI_SERVICE));
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(CONFIGURED_NETWORKS_ACTION);
        mIntentFilter.addAction(LINK_CONFIGURATION_ACTION);
        // Broadcasts start arriving as soon as the singleton exists, and they keep arriving until
        // release unregisters it.
        this.context.registerReceiver(this, mIntentFilter);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // On Lollipop and later, every network is checked for a connected Wi-Fi one; older
        // versions ask for the Wi-Fi type directly. With no connected Wi-Fi the constructor
        // returns early and ssid stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null) {
                return;
            }
            boolean b = false;
            for (Network network : networks) {
                networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    b = true;
                    break;
                }
            }
            if (!b) {
                return;
            }
        }
        else {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null || !networkInfo.isConnected()) {
                return;
            }
        }
        // Seeds ssid from the current connection. No SSID listeners exist yet, so no one is
        // notified.
        handleConnectionInfo(((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo());
    }

    public Context getContext() {
        return context;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Afterwards this object has no WifiManager and no registration, and getInstance creates a new
     * instance.
     */
    public void release() {
        wifiStateListeners.clear();
        scanListeners.clear();
        connectionListeners.clear();
        ssidListeners.clear();
        wifiManager = null;
        context.unregisterReceiver(this);
        instance = null;
    }

    /**
     * A null WifiInfo or an empty SSID counts as disconnected. Listeners are called on a copy of
     * the list so they can add or remove themselves inside the callback.
     */
    private void handleConnectionInfo(WifiInfo wi) {
        if (wi != null && !TextUtils.isEmpty(wi.getSSID())) {
            ssid = wi.getSSID();
            Logger.debug(TAG, "Wifi connected " + ssid);
        } else {
            ssid = null;
            Logger.debug(TAG, "Wifi disconnected!");
        }
        List<SsidListener> l = new ArrayList<>();
        l.addAll(ssidListeners);
        for (SsidListener listener : l) {
            listener.onSsidChanged(getSsid());
        }
    }

    /**
     * Surrounding double quotes are stripped, so "\"Home\"" yields Home. An empty or null SSID
     * yields null.
     */
    public String getSsid() {
        if (!TextUtils.isEmpty(ssid)) {
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                return ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
            WifiInfo wi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            Logger.debug(TAG, info.getState() + " " + info.getDetailedState() + " " + info.getReason() + " " + (wi != null ? wi.getSSID() : ""));
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                // Updates the stored SSID first, then notifies only those connection listeners
                // whose target SSID matches it according to CommonUtils.isSameSsid.
                if (info.isConnected()) {
                    handleConnectionInfo(wi);
                    List<WifiConnectionListener> l = new ArrayList<>();
                    l.addAll(connectionListeners);
                    for (WifiConnectionListener listener : l) {
                        if (CommonUtils.isSameSsid(ssid, listener.getSsid()))
                            listener.onConnected();
                    }
                } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    handleConnectionInfo(null);
                }
            }
        } else if (CONFIGURED_NETWORKS_ACTION.equals(intent.getAction()) || LINK_CONFIGURATION_ACTION.equals(intent.getAction())) {
            // For each connection listener, finds its network among the saved configurations and
            // reads the hidden disableReason field by reflection.
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            List<WifiConnectionListener> l = new ArrayList<>();
            l.addAll(connectionListeners);
            for (WifiConnectionListener listener : l) {
                if (configs != null) {
                    for (WifiConfiguration config : configs) {
                        if (CommonUtils.isSameSsid(config.SSID, listener.getSsid())) {
                            try {
                                int disableReason = (int)ReflectionUtils.getFieldValue(WifiConfiguration.class.getName(),
                                        config, "disableReason");
                                if (disableReason == DISABLED_AUTH_FAILURE) {
                                    Logger.debug(TAG, listener.getSsid() + " password_failure");
                                    listener.onPasswordFailure();
                                    // only the first listener with a failed authentication is notified
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only the first saved configuration whose SSID matches is checked for
                            // each listener, whether or not reading its reason succeeded.
                            break;
                        }
                    }
                }
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // Only the enabled state is forwarded; disabling and every other state are ignored.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                List<WifiStateListener> l = new ArrayList<>();
                l.addAll(wifiStateListeners);
                for (WifiStateListener listener : l) {
                    listener.onWifiEnabled();
                }
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            List<ScanResultsListener> l = new ArrayList<>();
            l.addAll(scanListeners);
            for (ScanResultsListener listener : l) {
                // getScanResults is called again for each listener rather than once for all of
                // them.
                listener.onScanResults(wifiManager.getScanResults());
            }
        }
    }

    public interface WifiStateListener {
        void onWifiEnabled();
    }

    public interface ScanResultsListener {
        void onScanResults(List<ScanResult> list);
    }

    /**
     * getSsid names the network this listener waits for. It is compared with isSameSsid against
     * both the connected SSID and the SSIDs of saved configurations.
     */
    public interface WifiConnectionListener {
        String getSsid();
        void onConnected();
        void onPasswordFailure();
    }

    public interface SsidListener {
        void onSsidChanged(String ssid);
    }

    public void addWifiStateListener(WifiStateListener listener) {
        wifiStateListeners.add(listener);
    }

    public void removeWifiStateListener(WifiStateListener listener) {
        wifiStateListeners.remove(listener);
    }

    public void addScanListener(ScanResultsListener listener) {
        scanListeners.add(listener);
    }

    public void removeScanListener(ScanResultsListener listener) {
        scanListeners.remove(listener);
    }

    public void addConnectionListener(WifiConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(WifiConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * The new listener gets the current SSID, or null, right away instead of waiting for the next
     * change.
     */
    public void addSsidListener(SsidListener listener) {
        ssidListeners.add(listener);
        listener.onSsidChanged(getSsid());
    }

    public void removeSsidListener(SsidListener listener) {
        ssidListeners.remove(listener);
    }
}
