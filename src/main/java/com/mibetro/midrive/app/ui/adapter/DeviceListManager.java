/*
 * Builds the ordered device list behind a device screen from the platform plugins registered with
 * the application. Either loadDevices gathers every plugin's in-memory devices and sorts them by
 * bind time, or mergeDevices pulls JSON records from two pipelines and merges them with the
 * earliest bind time first, up to n per call, turning each record into a device through the plugin
 * registered for its type. In sync mode the merge also keeps the latest device per plugin name,
 * and at the end it tells each plugin to delete its devices or to update with that device. The
 * position-based getters and actions all read the shared devices list, which reset empties
 * together with the buffered pipeline heads.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.DeviceListPipeLine;
import com.mibetro.midrive.app.ui.activity.DeviceDetailActivity;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListManager {

    /**
     * Reverse index from device type to plugin, filled in the constructor; if two plugins list the
     * same type, the plugin iterated later wins.
     */
    private Map<DeviceType, IPlatformPlugin> pluginByType = new HashMap<>();
    /**
     * Used in sync mode only: the latest device parseDevice produced for each plugin name, read at
     * the end of mergeDevices to choose between deleting and updating.
     */
    private Map<String, PlatformDevice> devicesByPlugin = new HashMap<>();
    private List<PlatformDevice> devices = new ArrayList<>();
    private Context context;
    private Map<String, IPlatformPlugin> pluginsByName;
    private DeviceListPipeLine firstPipeline;
    private DeviceListPipeLine secondPipeline;
    private Boolean syncMode;

    /**
     * Head records taken from each pipeline and not yet added; null means nothing is buffered for
     * that pipeline.
     */
    PlatformDevice firstDevice;
    PlatformDevice secondDevice;

    public DeviceListManager(Context context, boolean syncMode, DeviceListPipeLine pipeLine1, DeviceListPipeLine pipeLine2) {
        this.context = context;
        this.syncMode = syncMode;
        pluginsByName = BaseApplication.fromContext(context).getPlatformPlugins();
        for (IPlatformPlugin p : pluginsByName.values()) {
            for (DeviceType type : p.supportList()) {
                pluginByType.put(type, p);
            }
        }

        this.firstPipeline = pipeLine1;
        this.secondPipeline = pipeLine2;
    }

    /**
     * Clearing the buffered heads makes the next mergeDevices call start by pulling fresh heads
     * from both pipelines.
     */
    public void reset() {
        devicesByPlugin.clear();
        devices.clear();
        firstDevice = null;
        secondDevice = null;
    }

    /**
     * 获取内存所有设备
     */
    public void loadDevices() {
        // Appends to the current list without clearing it, so call reset first to get a fresh
        // list.
        for (IPlatformPlugin plugin : pluginsByName.values()) {
            List<PlatformDevice> list = plugin.getDevices();
            if (list != null && list.size() > 0) {
                devices.addAll(list);
            }
        }
        //根据时间排序
        Collections.sort(devices, new Comparator<PlatformDevice>() {
            @Override
            public int compare(PlatformDevice d1, PlatformDevice d2) {
                return compareByBindTime(d1, d2);
            }

            public int compareByBindTime(PlatformDevice d1, PlatformDevice d2) {
                // Devices with no bind time sort first, and two such devices tie.
                if (d1.getBindTime() == null) return d2.getBindTime() == null ? 0 : -1;
                else if (d2.getBindTime() == null) return 1;
                // The long difference is clamped to the int range because a plain cast can wrap
                // and flip the sign; a difference of 3,000,000,000 ms would cast to a negative
                // int.
                long result = d1.getBindTime() - d2.getBindTime();
                if (result < Integer.MIN_VALUE) {
                    return Integer.MIN_VALUE;
                } else if (result > Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                } else {
                    return (int) result;
                }
            }
        });
    }

    /**
     * 合并两个设备列表
     */
    public void mergeDevices(int n) {
        // Heads are fetched only when missing, so a head left over from a call that stopped at n
        // carries into the next call.
        if (firstDevice == null) {
            firstDevice = parseDevice(firstPipeline.next());
        }
        if (secondDevice == null) {
            secondDevice = parseDevice(secondPipeline.next());
        }
        int count = 0;
        while (true) {
            if (firstDevice != null && secondDevice != null) {
                // When either head has no bind time, the first pipeline's head is added.
                if (firstDevice.getBindTime() == null || secondDevice.getBindTime() == null) {
                    addDevice(firstDevice);
                    firstDevice = parseDevice(firstPipeline.next());
                } else {
                    // Ties go to the first pipeline: heads with bind times 100 and 100 add the
                    // first one.
                    if (firstDevice.getBindTime() <= secondDevice.getBindTime()) {
                        addDevice(firstDevice);
                        firstDevice = parseDevice(firstPipeline.next());
                    } else {
                        addDevice(secondDevice);
                        secondDevice = parseDevice(secondPipeline.next());
                    }
                }
            } else if (firstDevice == null && firstPipeline.complete() && secondDevice != null) {
                addDevice(secondDevice);
                secondDevice = parseDevice(secondPipeline.next());
            } else if (secondDevice == null && secondPipeline.complete() && firstDevice != null) {
                addDevice(firstDevice);
                firstDevice = parseDevice(firstPipeline.next());
            } else {
                break;
            }
            // count covers devices added in this call, so a call with n = 20 adds at most 20.
            if (++count >= n) {
                break;
            }
        }
        // In sync mode an empty list makes every plugin delete its devices; otherwise plugins are
        // updated only once neither pipeline reports another page.
        if (syncMode) {
            if (getDeviceCount() <= 0) {
                for (IPlatformPlugin plugin : pluginsByName.values()) {
                    plugin.deleteDevices();
                }
            } else if (!firstPipeline.hasNextPage() && !secondPipeline.hasNextPage()) {
                //所有的插件都判断一下更新
                for (IPlatformPlugin plugin : pluginsByName.values()) {
                    PlatformDevice device = devicesByPlugin.get(plugin.getPlugin());
                    if (device == null) {
                        plugin.deleteDevices();
                    } else {
                        // Passes the device kept for this plugin with no JSON text.
                        plugin.updateDevice(null, device);
                    }
                }
            }
        }
    }

    public void addDevice(PlatformDevice device) {
        devices.add(device);
    }

    /**
     * Returns null for a null record, which mergeDevices reads as that pipeline having no head.
     */
    private PlatformDevice parseDevice(JSONObject o) {
        if (o == null) {
            return null;
        }
        PlatformDevice device;
        DeviceType type = parseType(o);
        IPlatformPlugin plugin = pluginByType.get(type);
        if (plugin != null) {
            // In sync mode the plugin receives the device it produced last and the result replaces
            // it in the per-plugin map.
            if (syncMode) {
                PlatformDevice old = devicesByPlugin.get(plugin.getPlugin());
                device = plugin.updateDevice(o.toJSONString(), old);
                devicesByPlugin.put(plugin.getPlugin(), device);
            } else {
                device = plugin.updateDevice(o.toJSONString());
            }
        } else {
            // Records whose type has no registered plugin become a placeholder device with plugin
            // name "unkown".
            device = createUnknownDevice(o);
        }
        return device;
    }

    /**
     * Returns the number of devices.
     */
    public int getDeviceCount() {
        return devices != null ? devices.size() : 0;
    }

    public PlatformDevice getDevice(int position) {
        return devices.get(position);
    }

    public String getDeviceName(int position) {
        return devices.get(position).getName();
    }

    public int getDeviceIcon(int position) {
        IPlatformPlugin plugin = pluginsByName.get(devices.get(position).getPlugin());
        // Devices whose plugin name is not registered, such as the "unkown" placeholders, get the
        // generic unknown-device icon.
        return plugin != null ? plugin.getPluginSmallIcon() : R.mipmap.ic_unkown_device;
    }

    public IPlatformPlugin getPluginAt(int position) {
        return pluginsByName.get(devices.get(position).getPlugin());
    }

    public void openDeviceDetail(int position) {
        PlatformDevice device = devices.get(position);
        // Placeholder devices have no detail screen, so the click does nothing.
        if (device != null && !"unkown".equals(device.getPlugin())) {
            Intent intent = new Intent(context, DeviceDetailActivity.class);
            intent.putExtra("device", device);
            context.startActivity(intent);
        }
    }

    /**
     * The entry is removed only after the plugin reports success, using the position captured when
     * the call was made; the caller's callback then gets the plugin's result unchanged.
     */
    public void deleteDeviceAt(final int position, final ThrowingBiConsumer<Boolean, String> callback) {
        PlatformDevice device = devices.get(position);
        if (device != null && !"unkown".equals(device.getPlugin())) {
            IPlatformPlugin plugin = pluginsByName.get(device.getPlugin());
            plugin.deleteDevice(device, new ThrowingBiConsumer<Boolean, String>() {
                @Override
                public void accept(Boolean t, String u) throws Exception {
                    if (t) {
                        devices.remove(position);
                    }
                    callback.accept(t, u);
                }
            });
        } else {
            // Placeholder devices report failure with the unknown-device text; an exception thrown
            // by the callback is only printed.
            try {
                callback.accept(false, context.getString(R.string.unknow_device));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hasOta(int position) {
        PlatformDevice device = devices.get(position);
        if (device != null && !"unkown".equals(device.getPlugin())) {
            IPlatformPlugin plugin = pluginsByName.get(device.getPlugin());
            return plugin.hasDeviceOta(device);
        } else {
            return false;
        }
    }

    /**
     * getIntValue gives 0 for a missing key, so a record without "type" or "module" maps to type 0
     * or module 0.
     */
    public DeviceType parseType(JSONObject o) {
        DeviceType type = new DeviceType();
        type.setType(o.getIntValue("type"));
        type.setModule(o.getIntValue("module"));
        return type;
    }

    public PlatformDevice createUnknownDevice(JSONObject o) {
        PlatformDevice device = new PlatformDevice();
        device.setPlugin("unkown");
        device.setName(context.getString(R.string.unknow_device));
        // A missing key casts to null; a value that is not a Long throws on the cast and leaves
        // the time at 0.
        Object obj = o.get("bindTime");
        Long time = 0L;
        try {
            time = (Long) obj;
        } catch (Exception e) {
        }
        device.setBindTime(time);
        return device;
    }
}
