/*
 * Lists the platform plugins returned by AppUtils.getAvailablePlugins in a RecyclerView, one row
 * per plugin with its small icon and name. Tapping a row opens that plugin's help through
 * startH5Helper. The adapter and view holder read the activity's plugins field directly, so
 * onCreate loads it before initViews attaches the adapter.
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

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.service.IPlatformPlugin;

import java.util.List;

public class HelpersActivity extends BaseActivity {

    private List<IPlatformPlugin> plugins;
    private RecyclerView recyclerView;
    private HelperAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpers);
        setTitle(R.string.usercenter_help);
        plugins = AppUtils.getAvailablePlugins(this);
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new HelperAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Row holder that is also its own click listener, set on the whole row view.
     */
    class HelperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;
        View divider;

        public HelperViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            divider = view.findViewById(R.id.divide);
            view.setOnClickListener(this);
        }

        public void bind(int position) {
            IPlatformPlugin plugin = plugins.get(position);
            icon.setImageResource(plugin.getPluginSmallIcon());
            title.setText(plugin.getPluginName());
            // The first row hides its divider, so dividers appear only between rows.
            if (position == 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // Looks up the plugin by the holder's position at click time rather than the position
            // it was bound at.
            plugins.get(getAdapterPosition()).startH5Helper(HelpersActivity.this);
        }
    }

    public class HelperAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates HelperViewHolder.
            bindItemViewHolder((HelperViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public HelperViewHolder createItemViewHolder(ViewGroup parent, int i) {
            // attachToRoot is false because the RecyclerView adds the row itself, while parent
            // still supplies the layout params.
            return new HelperViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_helpers, parent, false));
        }

        public void bindItemViewHolder(HelperViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // The row count follows the plugins list loaded in onCreate.
            return plugins.size();
        }
    }
}
