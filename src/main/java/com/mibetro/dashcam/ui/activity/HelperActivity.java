/*
 * Shows a four-row help menu for one plugin and opens a web page for the row the user taps.
 * onCreate reads the plugin name and title, from saved state or else the launching intent, and
 * rejects an empty name. It then attaches HelperAdapter to the list. Each HelperViewHolder labels
 * its row by position. On a click it looks up the ParamList for pluginName from the shared
 * PluginConfigLoader and starts WebViewActivity with that row's title and URL. pluginName is set
 * in onCreate and read on every click, so the holders depend on the activity having been created
 * successfully.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.dashcam.ui.BaseActivity;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

public class HelperActivity extends BaseActivity {

    /**
     * Key under which the plugin name is read from the intent and written to saved state;
     * TITLE_KEY plays the same role for the title.
     */
    public static final String PLUGIN_KEY = "plugin";
    public static final String TITLE_KEY = "title";

    /**
     * These positions are the indices both bind and onClick switch on. ITEM_COUNT is what
     * getItemCount returns, so it must match the number of rows defined here. Positions outside
     * 0..3 fall into the empty default branches.
     */
    public static final int ITEM_USE_GUIDE = 0;
    public static final int ITEM_INSTALL_GUIDE = 1;
    public static final int ITEM_MANUAL = 2;
    public static final int ITEM_FAQ = 3;
    public static final int ITEM_COUNT = 4;

    /**
     * Both are set once in onCreate; pluginName alone decides which parameter list a click reads.
     */
    private String pluginName, title;

    private RecyclerView recyclerView;
    private HelperAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked first, so a recreated activity keeps the values written in
        // onSaveInstanceState rather than re-reading the intent.
        if (savedInstanceState != null) {
            pluginName = savedInstanceState.getString(PLUGIN_KEY);
            title = savedInstanceState.getString(TITLE_KEY);
        } else {
            pluginName = getIntent().getStringExtra(PLUGIN_KEY);
            title = getIntent().getStringExtra(TITLE_KEY);
        }

        // A null or empty name throws before any layout is set, so the list is never shown without
        // a plugin name.
        if (TextUtils.isEmpty(pluginName)) {
            Logger.debug(pluginName + " is not an available plugin!");
            throw new IllegalArgumentException(pluginName + " is not an available device!");
        }

        setContentView(R.layout.dc_activity_helper);
        setTitle(title);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PLUGIN_KEY, pluginName);
        outState.putString(TITLE_KEY, title);
    }

    private void initViews() {
        // Vertical list with default item animations; the adapter holds no data of its own, only
        // the fixed row count.
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new HelperAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Raw adapter that forwards creation and binding to typed helpers. The cast in
     * onBindViewHolder holds because onCreateViewHolder only ever builds HelperViewHolder.
     */
    public class HelperAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindItemViewHolder((HelperViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateItemViewHolder(parent, viewType);
        }

        public HelperViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the inflated row to the parent
            // itself.
            return new HelperViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_helper, parent, false));
        }

        public void onBindItemViewHolder(HelperViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return ITEM_COUNT;
        }
    }

    /**
     * Each holder registers itself as the click listener for its whole row view in the
     * constructor, so a tap anywhere on the row reaches onClick.
     */
    class HelperViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView titleView;
        ImageView arrowView;
        View dividerView;

        public HelperViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            arrowView = (ImageView) view.findViewById(R.id.list_arrow);
            dividerView = view.findViewById(R.id.divide);
            view.setOnClickListener(this);
        }

        /**
         * Labels the row by position and shows its arrow. Only the FAQ row, the last of the four,
         * hides its divider, so no line is drawn under the final entry.
         */
        public void bind(int position) {
            switch (position) {
                case ITEM_USE_GUIDE: {
                    this.titleView.setText(R.string.dc_use_guide);
                    arrowView.setVisibility(View.VISIBLE);
                    break;
                }
                case ITEM_INSTALL_GUIDE: {
                    this.titleView.setText(R.string.dc_install_guide);
                    arrowView.setVisibility(View.VISIBLE);
                    break;
                }
                case ITEM_MANUAL: {
                    this.titleView.setText(R.string.dc_manual);
                    arrowView.setVisibility(View.VISIBLE);
                    break;
                }
                case ITEM_FAQ: {
                    this.titleView.setText(R.string.dc_FAQ);
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Each of the three known plugin names maps to its own ParamList from the loader's
            // configs. Any other name throws IllegalArgumentException at click time.
            PluginConfigs.ParamList config;
            if ("MJDashCam".equals(pluginName)) {
                PluginConfigLoader pcLoader = PluginConfigLoader.getInstance(HelperActivity.this);
                PluginConfigs pluginConfigs = pcLoader.getConfigs();
                config = pluginConfigs.midrv1ParamList;
            } else if ("MJDashCam1s".equals(pluginName)) {
                PluginConfigLoader pcLoader = PluginConfigLoader.getInstance(HelperActivity.this);
                PluginConfigs pluginConfigs = pcLoader.getConfigs();
                config = pluginConfigs.midrv2ParamList;
            } else if ("MJMirrorDashCam".equals(pluginName)) {
                PluginConfigLoader pcLoader = PluginConfigLoader.getInstance(HelperActivity.this);
                PluginConfigs pluginConfigs = pcLoader.getConfigs();
                config = pluginConfigs.MJMirrorParamList;
            } else {
                throw new IllegalArgumentException(pluginName + " is not an available device!");
            }

            Bundle args = new Bundle();

            // getAdapterPosition gives the row's current position, matched against the same ITEM_
            // constants that bind uses. Each case puts the row label under page_initial_title and
            // the matching config field under url.
            switch (getAdapterPosition()) {
                case ITEM_USE_GUIDE: {
                    args.putString("page_initial_title",
                            HelperActivity.this.getString(R.string.dc_use_guide));
                    args.putString("url", config.h5UsingSkills);
                    break;
                }
                case ITEM_INSTALL_GUIDE: {
                    args.putString("page_initial_title",
                            HelperActivity.this.getString(R.string.dc_install_guide));
                    args.putString("url", config.h5InstallGuide);
                    break;
                }
                case ITEM_MANUAL: {
                    args.putString("page_initial_title",
                            HelperActivity.this.getString(R.string.dc_manual));
                    args.putString("url", config.h5Instruction);
                    break;
                }
                case ITEM_FAQ: {
                    args.putString("page_initial_title",
                            HelperActivity.this.getString(R.string.dc_FAQ));
                    args.putString("url", config.h5Faq);
                    break;
                }
                default: {
                    break;
                }
            }
            // Starts WebViewActivity with the bundle built above through the shared CommonUtils
            // helper.
            CommonUtils.startActivity(HelperActivity.this, WebViewActivity.class, args);
        }
    }
}
