/*
 * Groups Plugin entries under named categories: a list keeps the categories in the order they were
 * added, and a map holds each category's plugin list. addPlugin writes to both together.
 * getPluginListByCategory reads one list straight from the map, and getPluginList walks the
 * categories in order to join their lists into a new one. The nested Plugin holds a description,
 * type, module and channel, and builds a DeviceType from type and module when asked.
 */
package com.mibetro.midrive.app.model;

import com.mibetro.midrive.base.model.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginList {
    private List<String> categoryList = new ArrayList<String>();
    private Map<String, List<Plugin>> pluginMap = new HashMap<String, List<Plugin>>();

    /**
     * Adding a category a second time appends it to categoryList again but replaces its map entry,
     * so getPluginList would then return the newer list twice.
     */
    public void addPlugin(String category, List<Plugin> pluginList) {
        categoryList.add(category);
        pluginMap.put(category, pluginList);
    }

    public List<String> getCategoryList() {
        return categoryList;
    }

    /**
     * Returns null for a category that was never added.
     */
    public List<Plugin> getPluginListByCategory(String category) {
        return pluginMap.get(category);
    }

    public List<Plugin> getPluginList() {
        List<Plugin> pluginList = new ArrayList<Plugin>();
        for (String category : categoryList) {
            // Each registered list must be non-null, because addAll throws on a null collection.
            pluginList.addAll(pluginMap.get(category));
        }
        return pluginList;
    }


    public static class Plugin {
        String description;
        Integer type;
        Integer module;
        Long channel;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public Integer getModule() {
            return module;
        }

        public void setModule(Integer module) {
            this.module = module;
        }

        /**
         * Builds a new DeviceType on each call, so changes to the returned object do not reach
         * this plugin's fields.
         */
        public DeviceType getDeviceType() {
            DeviceType deviceType = new DeviceType();
            deviceType.setType(type);
            deviceType.setModule(module);
            return deviceType;
        }

        public Long getChannel() {
            return channel;
        }

        public void setChannel(Long channel) {
            this.channel = channel;
        }
    }
}
