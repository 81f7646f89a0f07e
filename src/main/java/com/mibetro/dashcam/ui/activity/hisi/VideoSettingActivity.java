/*
 * Shows a two-row settings list for a connected device's video codec and video resolution,
 * starting from a HisiMenu read as JSON from the saved state or the launching intent. Each row
 * maps the device's stored value to a display name by position in parallel name and value resource
 * arrays. Tapping a row opens a SelectDialog, and picking a different entry makes updateSetting
 * send the codec and resolution pair with SetOptionRTask. On success the shared menu object is
 * changed in place, the affected rows are refreshed, and returnResult hands the serialized menu
 * back to the caller as RESULT_OK.
 */
package com.mibetro.dashcam.ui.activity.hisi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.command.ResolutionRequest;
import com.mibetro.dashcam.command.SetOptionRTask;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.SelectDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoSettingActivity extends BaseDeviceActivity {
    /**
     * Current device settings, changed in place after each successful command; stays null when no
     * JSON was supplied, and then every row shows a blank value and ignores taps.
     */
    private HisiMenu menu;
    /**
     * Row order of the list; adapter positions index straight into it, so indexOf on a SettingMenu
     * gives the row to refresh.
     */
    private List<SettingMenu> menus = new ArrayList<>();
    private RecyclerView recyclerView;
    private VideoSettingActivity.MenuAdapter adapter;

    /**
     * Each names array is shown to the user and each values array is sent to the device; entry i
     * of one must match entry i of its partner, since an index found in a values array is used to
     * read the names array and the reverse.
     */
    private String[] codeNames, resolution265Names, resolution264Names, codeValues, resolution265Values, resolution264Values;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dc_activity_setting);

        setTitle(getString(R.string.dc_video_setting));

        String menuString;

        // Saved state is read first so that settings changed before the activity was recreated
        // survive; onSaveInstanceState writes the menu under the same key.
        if (savedInstanceState != null) {
            menuString = savedInstanceState.getString("menu", "");
        } else {
            menuString = getIntent().getStringExtra("menu");
        }

        // A missing or empty string leaves menu null rather than failing the parse.
        if (!TextUtils.isEmpty(menuString)) {
            menu = JSON.parseObject(menuString, HisiMenu.class);
        }

        codeNames = getResources().getStringArray(R.array.video_code_names);
        codeValues = getResources().getStringArray(R.array.hisi_video_code_values);

        // These two models use their own H.265 resolution list
        if ("MAIHisiMirrorDashCam".equals(getPlatform()) || "MAIHisiDashCam2".equals(getPlatform())) {
            resolution265Names = getResources().getStringArray(R.array.video_265_006_resolution_names);
            resolution265Values = getResources().getStringArray(R.array.hisi_video_265_006_resolution_values);
        } else {
            resolution265Names = getResources().getStringArray(R.array.video_265_resolution_names);
            resolution265Values = getResources().getStringArray(R.array.hisi_video_265_resolution_values);
        }

        resolution264Names = getResources().getStringArray(R.array.video_264_resolution_names);
        resolution264Values = getResources().getStringArray(R.array.hisi_video_264_resolution_values);
        // The order of these adds sets the row order: VIDEO_CODE is row 0 and VIDEO_RESOLUTION is
        // row 1.
        menus.add(SettingMenu.VIDEO_CODE);
        menus.add(SettingMenu.VIDEO_RESOLUTION);

        // Must run after the arrays and rows are filled, because binding reads both.
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("menu", JSON.toJSONString(menu));

    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        adapter = new VideoSettingActivity.MenuAdapter();
        recyclerView.setAdapter(adapter);
    }


    /**
     * Linear search for an exact match; an unknown value, or null, falls back to index 0, so the
     * row shows the first name instead of failing.
     */
    public int getCodeIndex(String name) {
        for (int i = 0; i < codeValues.length; i++) {
            if (codeValues[i].equals(name))
                return i;
        }
        return 0;
    }

    /**
     * Searches whichever H.265 value list onCreate picked for this platform, with the same
     * fallback to 0.
     */
    public int getResolution265Index(String name) {
        for (int i = 0; i < resolution265Values.length; i++) {
            if (resolution265Values[i].equals(name))
                return i;
        }
        return 0;
    }

    public int getResolution264Index(String name) {
        for (int i = 0; i < resolution264Values.length; i++) {
            if (resolution264Values[i].equals(name))
                return i;
        }
        return 0;
    }


    /**
     * Holds one row's views and acts as that row's click handler, while the click listener is set.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView valueView;
        View arrowView;
        View divider;

        public MenuViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
            arrowView = itemView.findViewById(R.id.list_arrow);
            divider = itemView.findViewById(R.id.divide);
        }

        public void bind(int position) {
            SettingMenu settingMenu = menus.get(position);
            switch (settingMenu) {
                case VIDEO_CODE:
                    nameView.setText(R.string.dc_video_code_title);
                    // Without a menu or a codec value the row shows blank and gets no listener, so
                    // onClick runs only when the value exists.
                    if (menu == null || TextUtils.isEmpty(menu.getVideoencode())) {
                        valueView.setText("");
                        // The listener is cleared explicitly because holders are recycled and
                        // could keep one from an earlier bind.
                        itemView.setOnClickListener(null);
                    } else {
                        valueView.setText(codeNames[getCodeIndex(menu.getVideoencode())]);
                        itemView.setOnClickListener(this);
                    }
                    break;
                case VIDEO_RESOLUTION:
                    nameView.setText(R.string.dc_video_resolution_title);
                    if (menu == null || TextUtils.isEmpty(menu.getResolution()) || TextUtils.isEmpty(menu.getVideoencode())) {
                        valueView.setText("");
                        itemView.setOnClickListener(null);
                    } else {
                        // The value "hevc" selects the H.265 lists; any other codec value uses the
                        // H.264 lists.
                        if (menu.getVideoencode().equals("hevc"))
                            valueView.setText(resolution265Names[getResolution265Index(menu.getResolution())]);
                        else
                            valueView.setText(resolution264Names[getResolution264Index(menu.getResolution())]);

                        itemView.setOnClickListener(this);
                    }
                    break;
            }

            // Only the last row hides its divider; with two rows that is position 1.
            if (position >= menus.size() - 1)
                divider.setVisibility(View.GONE);
            else
                divider.setVisibility(View.VISIBLE);

        }

        @Override
        public void onClick(View view) {
            SettingMenu settingMenu = menus.get(getAdapterPosition());
            switch (settingMenu) {
                case VIDEO_CODE:
                    if (menu == null || TextUtils.isEmpty(menu.getVideoencode())) {

                    } else {
                        // Index of the current codec, used both to pre-select the dialog entry and
                        // to spot an unchanged choice.
                        int selected = getCodeIndex(menu.getVideoencode());
                        SelectDialog dialog = new SelectDialog(VideoSettingActivity.this);
                        dialog.setTitle(getString(R.string.dc_video_code_title));
                        dialog.setItemsWithSelection(Arrays.asList(codeNames), selected);
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                // Picking the entry already in use sends no command and just
                                // reports success.
                                if (position != selected)
                                    updateSetting(codeValues[position], settingMenu);
                                else
                                    showToast(getString(R.string.modify_success));
                            }
                        });
                        dialog.show();
                    }
                    break;
                case VIDEO_RESOLUTION:
                    if (menu == null || TextUtils.isEmpty(menu.getResolution()) || TextUtils.isEmpty(menu.getVideoencode())) {
                    } else {
                        // The current resolution is looked up in the list that matches the current
                        // codec, so the index fits the names shown next.
                        int selected = 0;
                        if ("hevc".equals(menu.getVideoencode()))
                            selected = getResolution265Index(menu.getResolution());
                        else
                            selected = getResolution264Index(menu.getResolution());

                        SelectDialog dialog = new SelectDialog(VideoSettingActivity.this);
                        dialog.setTitle(getString(R.string.dc_video_resolution_title));
                        if ("hevc".equals(menu.getVideoencode()))
                            dialog.setItemsWithSelection(Arrays.asList(resolution265Names), selected);
                        else
                            dialog.setItemsWithSelection(Arrays.asList(resolution264Names), selected);

                        // The listener can only capture an effectively final variable, and
                        // selected is assigned twice, so its value is copied here.
                        int current = selected;
                        dialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position) {
                                // The codec is read again when the user picks, and decides which
                                // values array the chosen position indexes.
                                if (position != current) {
                                    if ("hevc".equals(menu.getVideoencode()))
                                        updateSetting(resolution265Values[position], settingMenu);
                                    else
                                        updateSetting(resolution264Values[position], settingMenu);
                                } else
                                    showToast(getString(R.string.modify_success));

                            }
                        });
                        dialog.show();
                    }

                    break;

            }
        }
    }

    /**
     * Builds one row per entry in menus and lets each holder bind itself by position.
     */
    public class MenuAdapter extends RecyclerView.Adapter<com.mibetro.dashcam.ui.activity.hisi.VideoSettingActivity.MenuViewHolder> {
        @Override
        public com.mibetro.dashcam.ui.activity.hisi.VideoSettingActivity.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new com.mibetro.dashcam.ui.activity.hisi.VideoSettingActivity.MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_setting, parent, false));
        }

        @Override
        public void onBindViewHolder(com.mibetro.dashcam.ui.activity.hisi.VideoSettingActivity.MenuViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return menus != null ? menus.size() : 0;
        }
    }

    /**
     * Shows the loading indicator, then sends a codec and resolution pair; loading is hidden in
     * every success and error callback of the first request.
     */
    private void updateSetting(final String value, final SettingMenu settingMenu) {

        showLoading();
        // The row is worked out before the asynchronous send so the callbacks know which item to
        // refresh.
        final int position = menus.indexOf(settingMenu);
        switch (settingMenu) {
            case VIDEO_CODE:
                SetOptionRTask setOptionRTask = new SetOptionRTask(this, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        hideLoadingDialog();
                        if (result) {
                            menu.setVideoencode(value);
                            // The local resolution is reset to the same default that the send
                            // below requests, e.g. switching to "hevc" stores
                            // resolution265Values[0], keeping the shown value in line with the
                            // request.
                            menu.setResolution("hevc".equals(value) ? resolution265Values[0] : resolution264Values[0]);
                            adapter.notifyItemChanged(position);
                            adapter.notifyItemChanged(menus.indexOf(SettingMenu.VIDEO_RESOLUTION));
                            // Changing the codec resets the resolution, so read it back from the device
                            ResolutionRequest resolutionRequest = new ResolutionRequest(VideoSettingActivity.this, new ResultCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    // A null read-back counts as failure, and the menu keeps the
                                    // default resolution set above.
                                    if(result != null){
                                        menu.setResolution(result);
                                        adapter.notifyItemChanged(position);
                                        adapter.notifyItemChanged(menus.indexOf(SettingMenu.VIDEO_RESOLUTION));
                                        showToast(getString(R.string.modify_success));
                                        returnResult();
                                    }else{
                                        showToast(getString(R.string.modify_fail));
                                    }
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    showToast(getString(R.string.modify_fail));
                                }
                            });
                            // The read-back runs asynchronously, so its success callback later
                            // overwrites the default resolution and refreshes both rows.
                            resolutionRequest.fetchResolution();
                            // The result is set at once with the default resolution, so the caller
                            // gets the new codec even if the read-back fails; a successful
                            // read-back sets it again.
                            returnResult();
                        } else
                            showToast(getString(R.string.modify_fail));
                    }

                    @Override
                    public void onError(int code, String msg) {
                        hideLoadingDialog();
                        showToast(getString(R.string.modify_fail));
                    }
                });
                // send takes the codec first and the resolution second; a codec change always
                // pairs it with the first resolution of the target list.
                setOptionRTask.send(value, "hevc".equals(value) ? resolution265Values[0] : resolution264Values[0]);
                break;
            case VIDEO_RESOLUTION:
                SetOptionRTask setOptionRTask2 = new SetOptionRTask(this, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        hideLoadingDialog();
                        if (result) {
                            menu.setResolution(value);
                            adapter.notifyItemChanged(position);
                            showToast(getString(R.string.modify_success));
                            returnResult();
                        } else
                            showToast(getString(R.string.modify_fail));
                    }

                    @Override
                    public void onError(int code, String msg) {
                        hideLoadingDialog();
                        showToast(getString(R.string.modify_fail));
                    }
                });
                // A resolution change sends the current codec again together with the new value.
                setOptionRTask2.send(menu.getVideoencode(), value);
                break;
        }
    }

    /**
     * Stores the serialized menu as RESULT_OK data; each call replaces the previous result, so the
     * caller receives the latest state when the activity finishes.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("menu", JSON.toJSONString(menu));
        setResult(Activity.RESULT_OK, intent);
    }
}
