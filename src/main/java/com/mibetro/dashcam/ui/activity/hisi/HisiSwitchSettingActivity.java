/*
 * Base screen that lists on/off items of the Hisi menu and switches them one at a time on the
 * camera. The menu JSON comes in as an intent extra and is kept locally. Each successful switch
 * updates that copy, refreshes the row, and replaces the activity result with the whole menu.
 * Subclasses only supply the title and the rows.
 */
package com.mibetro.dashcam.ui.activity.hisi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.command.DisableRequest;
import com.mibetro.dashcam.command.EnableRequest;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * A Hisi settings page of on/off items of the menu (extra "menu", JSON). A tap switches the item
 * on the camera; the changed menu goes back to the caller as "menu".
 */
public abstract class HisiSwitchSettingActivity extends BaseDeviceActivity {
    /**
     * This is the local copy of the camera menu, read by every row and changed only after a
     * command succeeds.
     */
    private JSONObject menu;

    protected abstract int getTitleId();

    /**
     * Pairs of the row title and the menu item it switches.
     */
    protected abstract Object[][] getItems();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_setting);
        setTitle(getTitleId());
        // If the extra is absent or does not parse, menu is null and is replaced below, so every
        // row shows the off name.
        menu = JSON.parseObject(getIntent().getStringExtra("menu"));
        if (menu == null) {
            menu = new JSONObject();
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dc_item_setting, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // getItems is asked again on each bind, so subclasses must return rows in a stable
                // order; column 1 is the menu key.
                final String key = (String) getItems()[position][1];
                ((TextView) holder.itemView.findViewById(R.id.name)).setText((Integer) getItems()[position][0]);
                ((TextView) holder.itemView.findViewById(R.id.value)).setText(
                        getResources().getStringArray(R.array.hisi_on_off_names)["1".equals(menu.getString(key)) ? 1 : 0]);
                // The adapter position is read at tap time rather than bind time, so a moved row
                // still refreshes the right item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(key, holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return getItems().length;
            }

            private void toggle(final String key, final int position) {
                // Any value other than "1", including a missing key, counts as off, so the tap
                // turns the item on.
                final boolean on = !"1".equals(menu.getString(key));
                showLoading();
                ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        hideLoadingDialog();
                        // The local menu is written only here, so a failed command leaves the row
                        // and the result unchanged.
                        menu.put(key, on ? "1" : "0");
                        notifyItemChanged(position);
                        // Each success replaces the result with the full menu, so the caller gets
                        // all changes made during the visit.
                        Intent data = new Intent();
                        data.putExtra("menu", menu.toJSONString());
                        setResult(Activity.RESULT_OK, data);
                        showToast(getString(R.string.modify_success));
                    }

                    @Override
                    public void onError(int code, String message) {
                        hideLoadingDialog();
                        showToast(getString(R.string.modify_fail));
                    }
                };
                // For example, "adas_on" at "0" sends an enable for "adas_on", and on success it
                // becomes "1".
                if (on) {
                    new EnableRequest(HisiSwitchSettingActivity.this, callback).applyEnable(key);
                } else {
                    new DisableRequest(HisiSwitchSettingActivity.this, callback).applyDisable(key);
                }
            }
        });
    }
}
