/*
 * Builds a picker list of supported device plugins, grouped under category headers, and closes
 * once the user picks one. onCreate reads the category list from AppUtils.loadPluginList and
 * flattens it into the shared items list. Each category yields a header row followed by one row
 * per entry that a registered platform plugin supports. Only after that list is complete does
 * initViews attach the adapter, and both the adapter and the view holders read items directly by
 * position. Tapping a plugin row asks that plugin to add a device, returns RESULT_OK and finishes.
 */
package com.mibetro.midrive.app.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.PluginList;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.service.IPlatformPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PluginSelecterActivity extends BaseActivity {


    private RecyclerView recyclerView;
    private PluginAdapter adapter;

    /**
     * Flat, ordered rows for the RecyclerView: each CategoryItem header is followed by the
     * PluginItems of that category. It is filled only in onCreate, so positions stay stable while
     * the list is shown.
     */
    private List<BaseItem> items = new ArrayList<>();

    /**
     * Row view types. getItemViewType returns them, and PluginViewHolder uses them both to choose
     * the layout and to decide which cast to apply in bind.
     */
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_PLUGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_selecter);
        hideTitleBar();

        PluginList pluginList = AppUtils.loadPluginList(this);
        // Categories keep the order returned by getCategoryList. A header is added even when no
        // plugin rows follow it.
        for (String category : pluginList.getCategoryList()) {
            // The three known category keys map to localized labels, and any other key is shown as
            // its raw text.
            if ("smartmirror".equals(category)) {
                items.add(new CategoryItem(getString(R.string.plugin_select_device_type_smartmirror)));
            } else if ("dashcam".equals(category)) {
                items.add(new CategoryItem(getString(R.string.plugin_select_device_type_dashcam)));
            } else if ("other".equals(category)) {
                items.add(new CategoryItem(getString(R.string.plugin_select_device_type_other)));
            } else {
                items.add(new CategoryItem(category));
            }
            List<PluginList.Plugin> pluginListByCategory = pluginList.getPluginListByCategory(category);
            for (PluginList.Plugin plugin : pluginListByCategory) {
                // Entries with no matching registered plugin are dropped. Two entries served by
                // the same plugin give two rows for that plugin.
                if (findPluginFor(plugin) != null) {
                    items.add(new PluginItem(findPluginFor(plugin)));
                }
            }
        }

        initViews();
    }

    /**
     * Returns the first registered plugin whose supportList contains the entry's device type. It
     * returns null when the plugin map is null or empty, or when nothing matches.
     */
    private IPlatformPlugin findPluginFor(PluginList.Plugin plugin) {
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(this).getPlatformPlugins();
        if (plugins != null && plugins.size() > 0) {
            for (IPlatformPlugin p : plugins.values()) {
                if (p.supportList().contains(plugin.getDeviceType())) {
                    return p;
                }
            }
        }
        return null;
    }

    private void initViews() {
        recyclerView = findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Fixed size fits here because items is never changed after onCreate.
        recyclerView.setHasFixedSize(true);

        adapter = new PluginAdapter();
        recyclerView.setAdapter(adapter);

        // The close button finishes without setting a result.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Common base for rows; type carries TYPE_CATEGORY or TYPE_PLUGIN and is set only through the
     * constructor.
     */
    private class BaseItem {
        private int type;

        BaseItem(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private class CategoryItem extends BaseItem {
        private String categoryName;

        CategoryItem(String category) {
            super(TYPE_CATEGORY);
            this.categoryName = category;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }

    private class PluginItem extends BaseItem {
        private IPlatformPlugin plugin;

        PluginItem(IPlatformPlugin plugin) {
            super(TYPE_PLUGIN);
            this.plugin = plugin;
        }

        public IPlatformPlugin getPlugin() {
            return plugin;
        }
    }

    public class PluginAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PluginViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public PluginViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // View type 0 (TYPE_CATEGORY) inflates the header layout, and every other type
            // inflates the plugin row layout.
            return viewType == 0 ?
                    new PluginViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plugin_category, parent, false), viewType)
                    :
                    new PluginViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plugin, parent, false), viewType);
        }

        public void bindHolder(PluginViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // When items is null the list shows zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }
    }


    public class PluginViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView name;

        /**
         * Only plugin rows get a click listener, so tapping a category header does nothing.
         */
        public PluginViewHolder(View itemView, int viewType) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);

            if (viewType == TYPE_PLUGIN) {
                itemView.setOnClickListener(this);
            }
        }

        /**
         * Casts the row to the subclass matching this holder's view type, which holds because both
         * come from the same BaseItem type. A header sets only its text, while a plugin row sets
         * both icon and name.
         */
        public void bind(int position) {
            if (getItemViewType() == TYPE_CATEGORY) {
                name.setText(((CategoryItem) items.get(position)).getCategoryName());
            } else {
                IPlatformPlugin plugin = ((PluginItem) items.get(position)).getPlugin();
                icon.setImageResource(plugin.getPluginSimpleIcon());
                name.setText(plugin.getPluginName());
            }
        }

        @Override
        public void onClick(View v) {
            if (getItemViewType() == TYPE_PLUGIN) {
                // getAdapterPosition gives the row's current position at click time rather than
                // the position captured at bind time.
                IPlatformPlugin plugin = ((PluginItem) items.get(getAdapterPosition())).getPlugin();
                if (plugin != null) {
                    // The plugin's addDevice receives the activity first. The picker then reports
                    // RESULT_OK to its caller and closes.
                    plugin.addDevice(PluginSelecterActivity.this);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }
}
