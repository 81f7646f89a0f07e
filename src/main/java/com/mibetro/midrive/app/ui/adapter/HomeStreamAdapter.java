/*
 * Drives the home screen's RecyclerView stream of account tips, notify cards, an "add device" card
 * and plugin device snapshot cards, on top of the load-more footer handling from LoadMoreAdapter.
 * setTips rebuilds the item list from stored tips, turning device and account tips into plugin
 * device items through createTipItem. It then calls updateOfflineDevices, which puts every
 * plugin's offline local devices first, sorted by bind time. Each device id, and the notify card
 * under NOTIFY_KEY, gets one ServiceObservable that is made once and kept across rebuilds, and
 * bind hands it to the view. attachTo adds a gesture detector that passes single taps on to child
 * views implementing TouchTarget.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.app.ui.activity.PluginSelecterActivity;
import com.mibetro.midrive.app.ui.view.HomeStreamEmptyView;
import com.mibetro.midrive.app.ui.view.HomeStreamNotifyObservable;
import com.mibetro.midrive.app.ui.view.HomeStreamNotifyView;
import com.mibetro.midrive.app.ui.view.HomeStreamUnKnowView;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.ui.helpers.TouchTarget;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HomeStreamAdapter extends LoadMoreAdapter {

    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_ACCOUNT = 2;
    public static final int TYPE_NOTIFY = 3;
    public static final int TYPE_EMPTY = 4;
    public static final int TYPE_UNUSED = 5;

    // 设备类型起始值
    public static final int PLUGIN_TYPE_BASE = 1000;

    /**
     * Lies far above every plugin type, which start at 1000, so createDataViewHolder has to test
     * it before the plugin range.
     */
    public static final int TYPE_UNKNOWN = 999999998;
    public static final int TYPE_NONE = 999999999;

    private static final String TAG = "e";

    private static final String NOTIFY_KEY = "notify_observe_key";
    private static final String AD_KEY = "ad_observe_key";

    // parse from plugins
    private Map<String, Integer> pluginViewTypes = new HashMap<>();

    private AccountCache accountCache;
    private List<StreamItem> items = new ArrayList<>();
    /**
     * Keyed by device id, or by NOTIFY_KEY for the notify card; entries are only put when the key
     * is absent, so a device keeps the observable made the first time it was seen.
     */
    private Map<String, ServiceObservable> snapshotObservables = new HashMap<>();

    private DeviceSnapshotListener observer;

    private MainActivity activity;
    private Map<String, IPlatformPlugin> plugins;

    public HomeStreamAdapter(MainActivity activity) {
        this.activity = activity;

        this.observer = new DeviceSnapshotListener();

        accountCache = AccountCache.getInstance(activity);

        plugins = BaseApplication.fromContext(activity).getPlatformPlugins();

        // Plugin view types follow the iteration order of the plugin map; with three plugins they
        // are 1000, 1001 and 1002.
        int index = 0;
        for (IPlatformPlugin plg : plugins.values()) {
            pluginViewTypes.put(plg.getPlugin(), index + PLUGIN_TYPE_BASE);
            index++;
        }
    }

    @Override
    public void attachTo(RecyclerView view) {
        super.attachTo(view);

        setupTouchHandling(view);
    }

    private void setupTouchHandling(final RecyclerView recyclerView) {
        final GestureDetectorCompat detectorCompat = new GestureDetectorCompat(activity,
                new android.view.GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        // Coordinates are made local to the child by subtracting its left edge and
                        // translation; a tap at x 150 on a child with left 100 and translation 20
                        // arrives as x 30.
                        if (null != child && child instanceof TouchTarget) {
                            ((TouchTarget) child).dispatchTouch(e.getX() - child.getLeft() - child.getTranslationX(),
                                    e.getY() - child.getTop() - child.getTranslationY());
                        }
                        // Every callback returns false, so the detector only watches, and the
                        // RecyclerView keeps handling scrolls and flings.
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });

        // A finger held still does not turn into a long press, so a slow tap still reaches
        // onSingleTapUp.
        detectorCompat.setIsLongpressEnabled(false);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return detectorCompat.onTouchEvent(e);
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                detectorCompat.onTouchEvent(e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    /**
     * Takes away the load-more footer if one is showing, loading or with an error, so the footer
     * bookkeeping starts again from the current items. Without a footer it does nothing.
     */
    public void resetLoadMore() {
        int count = getItemCount();
        if (count > 0 && getItemViewType(count - 1) == Integer.MAX_VALUE) {
            loadFinished();
        }
    }

    public int getTipCount() {
        // Counts every stream item, including device, notify and empty cards, not only tips.
        return items.size();
    }

    public boolean containsDevice(List<PlatformDevice> offlineDevices, String deviceId) {
        // A null or empty list never contains the id.
        if (null != offlineDevices && offlineDevices.size() > 0) {
            for (PlatformDevice offlineDevice : offlineDevices) {
                if (offlineDevice.getDeviceId().equals(deviceId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds the offline part of the stream. Earlier offline entries (DeviceItem) are always
     * removed, the current offline devices from all plugins go to the top, and the add-device card
     * appears when the stream would otherwise be empty.
     */
    public void updateOfflineDevices() {
        List<PlatformDevice> offlineDevices = new ArrayList<>();
        for (IPlatformPlugin plg : plugins.values()) {
            List<PlatformDevice> devices = plg.getOfflineLocalDevices();
            if (null != devices && devices.size() > 0) {
                offlineDevices.addAll(devices);
            }
        }

        // Set only when an earlier offline DeviceItem was removed.
        boolean hasDevice = false;
        // 处理现在有的设备
        Iterator<StreamItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            StreamItem item = iterator.next();
            if (item instanceof DeviceItem) {
                iterator.remove();
                hasDevice = true;
            } else {
                // When offline devices exist, the add-device card is removed, and so are tip cards
                // for the same device ids, so each device shows once.
                if (offlineDevices.size() > 0) {
                    if (item.type == TYPE_EMPTY) {
                        iterator.remove();
                    } else if (null != item.data && item.data instanceof PlatformDevice) {
                        if (containsDevice(offlineDevices, ((PlatformDevice) item.data).getDeviceId())) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        if (offlineDevices.size() > 0) {
            Collections.sort(offlineDevices, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareDevices((PlatformDevice) lhs, (PlatformDevice) rhs);
                }

                public int compareDevices(PlatformDevice lhs, PlatformDevice rhs) {
                    // Devices without a bind time sort first; otherwise older bind times come
                    // first.
                    if (null == lhs.getBindTime()) {
                        return null == rhs.getBindTime() ? 0 : -1;
                    }
                    if (null == rhs.getBindTime()) {
                        return 1;
                    }
                    long sub = (lhs.getBindTime() - rhs.getBindTime());
                    // The long difference is clamped to int range, because a plain cast can flip
                    // its sign: a difference of 3,000,000,000 would cast to a negative int, and
                    // clamped it becomes Integer.MAX_VALUE.
                    return sub < -Integer.MAX_VALUE ? Integer.MIN_VALUE : (sub > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sub);
                }
            });
            for (int i = 0; i < offlineDevices.size(); i++) {
                PlatformDevice device = offlineDevices.get(i);
                // Inserting at index i puts the sorted devices, in order, ahead of all remaining
                // tip items.
                items.add(i, createDeviceItem(device));
            }
            notifyDataSetChanged();
        } else if (hasDevice) {
            if (items.size() <= 0 || (items.size() == 1 && items.get(0).type == TYPE_NOTIFY)) {
                // 插入提示"添加设备"
                items.add(new StreamItem(TYPE_EMPTY, null));
            }
            notifyDataSetChanged();
        }
    }

    public void setTips(List<DBAccountHomeStreamTip> tips, boolean append) {
        // A footer left from an earlier load-more counts the old items, so it goes first.
        resetLoadMore();
        // Tips of any type other than device, account, notify and empty are dropped.
        items.clear();
        if (null != tips) {
            for (DBAccountHomeStreamTip tip : tips) {
                StreamItem item = null;
                if (tip.getType() == TYPE_DEVICE || tip.getType() == TYPE_ACCOUNT) {
                    item = createTipItem(tip);
                } else if (tip.getType() == TYPE_NOTIFY) {
                    // The notify observable is made once and shared by every notify card.
                    if (!snapshotObservables.containsKey(NOTIFY_KEY)) {
                        HomeStreamNotifyObservable ob = new HomeStreamNotifyObservable(activity, observer);
                        snapshotObservables.put(NOTIFY_KEY, ob);
                    }
                    item = new StreamItem(TYPE_NOTIFY, tip);
                } else if (tip.getType() == TYPE_EMPTY) {
                    item = new StreamItem(TYPE_EMPTY, null);
                }

                if (null != item) {
                    items.add(item);
                }
            }
        }
        // Runs after the tips are in place, so offline devices can replace matching tip cards and
        // go first.
        updateOfflineDevices();

        notifyDataSetChanged();
    }

    public void appendTips(List<DBAccountHomeStreamTip> tips) {
        // Adds after the current items without merging offline devices, and does not itself notify
        // the RecyclerView.
        int startIndex = items.size();
        if (null != tips) {
            for (DBAccountHomeStreamTip tip : tips) {
                StreamItem item = null;
                if (tip.getType() == TYPE_DEVICE || tip.getType() == TYPE_ACCOUNT) {
                    item = createTipItem(tip);
                } else if (tip.getType() == TYPE_NOTIFY) {
                    if (!snapshotObservables.containsKey(NOTIFY_KEY)) {
                        HomeStreamNotifyObservable ob = new HomeStreamNotifyObservable(activity, observer);
                        snapshotObservables.put(NOTIFY_KEY, ob);
                    }
                    item = new StreamItem(TYPE_NOTIFY, tip);
                } else if (tip.getType() == TYPE_EMPTY) {
                    item = new StreamItem(TYPE_EMPTY, null);
                }

                if (null != item) {
                    items.add(item);
                }
            }
        }
    }

    @Override
    public int getDataItemCount() {
        return null != items ? items.size() : 0;
    }

    @Override
    public int getDataItemViewType(int position) {
        // Plugin device items carry a type of 1000 or more and unknown tips carry TYPE_UNKNOWN;
        // device and account tips never keep their tip type, because createTipItem maps them.
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // TYPE_UNKNOWN is checked first because it also lies in the plugin range.
        if (viewType == TYPE_UNKNOWN) {
            vh = new StreamViewHolder(new HomeStreamUnKnowView(activity));
        } else if (viewType >= PLUGIN_TYPE_BASE) {
            // Reverse lookup from view type to plugin name; the matching plugin supplies its own
            // snapshot view.
            for (Map.Entry<String, Integer> itemType : pluginViewTypes.entrySet()) {
                if (itemType.getValue() == viewType) {
                    IPlatformPlugin plg = plugins.get(itemType.getKey());
                    vh = new StreamViewHolder(plg.getDeviceSnapshotView(activity, inflater));
                    break;
                }
            }
        } else {
            if (viewType == TYPE_EMPTY) {
                vh = new StreamViewHolder(new HomeStreamEmptyView(activity));
            } else if (viewType == TYPE_NOTIFY) {
                vh = new StreamViewHolder(new HomeStreamNotifyView(activity));
            }
        }

        return vh;
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder vh, int position) {
        ((StreamViewHolder) vh).bind(items.get(position));
    }

    public StreamItem createTipItem(DBAccountHomeStreamTip tip) {
        if (tip.getType() != TYPE_DEVICE && tip.getType() != TYPE_ACCOUNT) {
            return null;
        }

        // A missing device type or module is read as 0 when matching against plugin support lists.
        DeviceType dt = new DeviceType();
        dt.setType(tip.getDeviceType() == null ? 0 : tip.getDeviceType());
        dt.setModule(tip.getDeviceModule() == null ? 0 : tip.getDeviceModule());

        IPlatformPlugin plugin;
        PlatformDevice device = null;
        Iterator<IPlatformPlugin> iterator = plugins.values().iterator();
        while (iterator.hasNext()) {
            plugin = iterator.next();
            // The first plugin whose support list contains the type wins, and the device gets the
            // tip's device id and that plugin's name.
            if (plugin.supportList().contains(dt)) {
                device = new PlatformDevice();
                device.setDeviceId(tip.getDeviceId());
                device.setPlugin(plugin.getPlugin());
                if (!snapshotObservables.containsKey(device.getDeviceId())) {
                    ServiceObservable ob = plugin.getDeviceSnapshotObservable(activity, observer, device);
                    snapshotObservables.put(device.getDeviceId(), ob);
                }
                break;
            }
        }

        if (null == device) {
            // When no plugin supports the type, the tip itself is kept and shown by
            // HomeStreamUnKnowView.
            return new StreamItem(TYPE_UNKNOWN, tip);
        } else {
            return new StreamItem(pluginViewTypes.get(device.getPlugin()), device);
        }
    }

    public StreamItem createDeviceItem(PlatformDevice device) {
        // Reuses an observable already made for this id, for example by a tip card for the same
        // device.
        if (!snapshotObservables.containsKey(device.getDeviceId())) {
            ServiceObservable ob = plugins.get(device.getPlugin()).getDeviceSnapshotObservable(activity, observer, device);
            snapshotObservables.put(device.getDeviceId(), ob);
        }
        // DeviceItem marks the entry as an offline device, so the next updateOfflineDevices
        // removes it before adding the current set.
        return new DeviceItem(pluginViewTypes.get(device.getPlugin()), device);
    }

    public class StreamItem {
        public int type;
        /**
         * Holds a PlatformDevice for plugin types, the tip for notify and unknown items, and null
         * for the add-device card.
         */
        public Object data;

        private StreamItem(int type, Object data) {
            this.data = data;
            this.type = type;
        }
    }

    public class DeviceItem extends StreamItem {
        private DeviceItem(int type, Object data) {
            super(type, data);
        }
    }

    public class StreamViewHolder extends RecyclerView.ViewHolder {
        public StreamViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(final StreamItem item) {
            // The plugin range runs from 1000 up to but not including TYPE_UNKNOWN; the view there
            // has to implement DeviceSnapshotView.
            if (item.type >= PLUGIN_TYPE_BASE && item.type < TYPE_UNKNOWN) {
                PlatformDevice device = (PlatformDevice) item.data;
                ((DeviceSnapshotView) itemView).setObservable(snapshotObservables.get(device.getDeviceId()));
            } else if (item.type == TYPE_EMPTY) {
                ((HomeStreamEmptyView) itemView).setAddListener(item.type, new ThrowingAction() {
                    @Override
                    public void run() throws Exception {
                        // Tapping add opens the plugin selector.
                        CommonUtils.startActivity(activity, PluginSelecterActivity.class, null);
                    }
                });
            } else if (item.type == TYPE_NOTIFY) {
                ((HomeStreamNotifyView) itemView).setCallbacks(snapshotObservables.get(NOTIFY_KEY), new ThrowingAction() {
                    @Override
                    public void run() throws Exception {
                        // Dismissing a notify card removes it from the list, deletes its tip from
                        // the account cache and animates the removal. Both getAdapterPosition
                        // calls see the same position, because the RecyclerView only learns of the
                        // removal at notifyItemRemoved.
                        StreamItem it = items.remove(getAdapterPosition());
                        DBAccountHomeStreamTip tip = (DBAccountHomeStreamTip) it.data;
                        accountCache.deleteStreamTip(tip.getTipId());
                        notifyItemRemoved(getAdapterPosition());
                    }
                });
            }
        }
    }
}
