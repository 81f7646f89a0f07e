/*
 * Shows one dash cam's details as a fixed five-row list: an icon header, then the name, model,
 * device id and firmware version rows. createView gets the device database first, then resolves
 * the device from the "device" argument, then builds the list, so the adapter always has a device
 * to read. Clicking the name row opens an input dialog. The confirmed text is sent through
 * AddUpdateDeviceService and written to the local database only on success. Clicking the firmware
 * row opens DeviceUpgradeActivity. Each resume rebinds every row, so the firmware version and the
 * update dot are read from the database again.
 */
package com.mibetro.dashcam.ui.fragment;

import android.content.Intent;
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
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.offline.AddUpdateDeviceService;
import com.mibetro.dashcam.ui.activity.DeviceUpgradeActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.BaseFragment;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.view.InputDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

public class DeviceDetailFragment extends BaseFragment {

    private static final String TAG = "b";

    private RecyclerView recyclerView;

    private DeviceAdapter adapter;
    /**
     * Only position 0 uses the head layout. Giving it its own view type means its holder is never
     * recycled into one of the text rows.
     */
    private static final int VIEW_TYPE_HEAD = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    /**
     * The list never changes, so each row constant is also that row's adapter position.
     * getItemViewType, bindRow and onClick all switch on these values.
     */
    private static final int ROW_PLUGIN = 0;
    private static final int ROW_NAME = 1;
    private static final int ROW_MODEL = 2;
    private static final int ROW_MAC = 3;
    private static final int ROW_FIRMWARE = 4;

    private static final int ROW_COUNT = 5;

    /**
     * Set once in loadDevice. onClick changes its nickname before the save, and it is reloaded
     * from the database if the save fails.
     */
    private DBDevice device;

    private DeviceDatabase deviceDb;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is true, so the layout is added to container right away and the returned
        // root is the container itself.
        View root = inflater.inflate(R.layout.dc_fragment_device_detail, container, true);

        // loadDevice reads from deviceDb, so deviceDb must be set first.
        deviceDb = DeviceDatabase.getInstance(getContext());

        loadDevice();

        // setupList runs after loadDevice because the rows read device when they are bound.
        setupList(root);
    }

    private void setupList(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);

    }

    private void loadDevice() {
        // The argument only supplies the id; the device record comes from the database. A missing
        // argument or an id that is not in the database stops creation with
        // IllegalArgumentException.
        PlatformDevice pd = getArguments().getParcelable("device");
        if (pd == null) {
            Logger.error(TAG, "not an available device!");
            throw new IllegalArgumentException("not an available device!");
        }
        device = deviceDb.getDevice(pd.getDeviceId());
        if (device == null) {
            Logger.error(TAG, "not an available device!");
            throw new IllegalArgumentException("not an available device!");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinding queries device info and OTA info again in bindRow. A firmware version
            // stored while DeviceUpgradeActivity was open therefore shows on return.
            adapter.notifyDataSetChanged();
        }
    }

    public class DeviceAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRow(parent, viewType);
        }

        /**
         * Both view types use the same holder class. findViewById gives null for ids the inflated
         * layout lacks, so which holder fields are set depends on the layout.
         */
        public DeviceViewHolder createRow(ViewGroup parent, int viewType) {
            DeviceViewHolder holder = null;
            switch (viewType) {
                case VIEW_TYPE_HEAD:
                    View rowV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.dc_item_device_detail_head, parent, false);
                    holder = new DeviceViewHolder(rowV);
                    break;
                case VIEW_TYPE_ITEM:
                    rowV = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.dc_item_device_detail, parent, false);
                    holder = new DeviceViewHolder(rowV);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((DeviceViewHolder) holder, position);
        }

        public void bindRow(DeviceViewHolder holder, int position) {
            holder.bindRow(position);
        }

        @Override
        public int getItemViewType(int position) {
            // getItemCount is fixed at ROW_COUNT, so only positions 0 to 4 are ever asked for. The
            // value from super is kept only for positions outside that range.
            int type = super.getItemViewType(position);
            switch (position) {
                case ROW_PLUGIN:
                    type = VIEW_TYPE_HEAD;
                    break;
                case ROW_NAME:
                case ROW_MODEL:
                case ROW_MAC:
                case ROW_FIRMWARE:
                    type = VIEW_TYPE_ITEM;
                    break;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            return ROW_COUNT;
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView nameView;
        TextView valueView;
        ImageView iconView;
        View arrowView;
        View dividerView;
        View notifyView;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            arrowView = itemView.findViewById(R.id.list_arrow);
            dividerView = itemView.findViewById(R.id.divide);
            notifyView = itemView.findViewById(R.id.notify);
        }

        public void bindRow(int position) {
            // Holders of the item type are recycled between rows. Each text row therefore sets its
            // own arrow, divider, notify dot and click listener, so it never shows another row's
            // state.
            switch (position) {
                case ROW_PLUGIN:
                    // The plugin id picks the icon. An id that is not listed leaves whatever image
                    // the view already shows.
                    IPlatformPlugin plugin = DashCamUtils.findPluginForDevice(getContext(), device.getDeviceId());
                    if ("MJDashCam".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_mj_device);
                    } else if ("MAIDashCam".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_mai_device);
                    } else if ("MJMirrorDashCam".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_mj_mirror_device);
                    } else if ("MJDashCam1s".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_midrv2_device);
                    } else if ("MAIHisiDashCam".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_hisi_device);
                    } else if ("MAIHisiMirrorDashCam".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_hisi_mirror_device);
                    } else if ("MAIHisiDashCam2".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_hisi2_device);
                    } else if ("MAIDashCam1s".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_mai1s_device);
                    } else if ("MAIStreamMediaDashCam".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_hisi_stream_media_device);
                    } else if ("MaiDashCamLowCostDown".equals(plugin.getPlugin())) {
                        iconView.setImageResource(R.mipmap.dc_ic_mailowcost_device);
                    }
                    break;
                case ROW_NAME:
                    nameView.setText(R.string.dc_device_detail_name);
                    valueView.setText(getDisplayName());
                    arrowView.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(this);
                    dividerView.setVisibility(View.VISIBLE);
                    notifyView.setVisibility(View.GONE);
                    break;
                case ROW_MODEL:
                    nameView.setText(R.string.dc_device_detail_model);
                    // Only the MJDashCam case builds its text from the plugin name. For a plugin
                    // id that is not listed, the value text keeps whatever it showed before.
                    plugin = DashCamUtils.findPluginForDevice(getContext(), device.getDeviceId());
                    if ("MJDashCam".equals(plugin.getPlugin())) {
                        valueView.setText(plugin.getPluginName() + "midrv1");
                    } else if ("MAIDashCam".equals(plugin.getPlugin())) {
                        valueView.setText("Midrive D01");
                    } else if ("MJMirrorDashCam".equals(plugin.getPlugin())) {
                        valueView.setText("midrm1");
                    } else if ("MJDashCam1s".equals(plugin.getPlugin())) {
                        valueView.setText("midrv2");
                    } else if ("MAIHisiDashCam".equals(plugin.getPlugin())) {
                        valueView.setText("Midrive D02");
                    } else if ("MAIHisiMirrorDashCam".equals(plugin.getPlugin())) {
                        valueView.setText("Midrive D03");
                    } else if ("MAIHisiDashCam2".equals(plugin.getPlugin())) {
                        valueView.setText("Midrive D05");
                    } else if ("MAIDashCam1s".equals(plugin.getPlugin())) {
                        valueView.setText("Midrive D06");
                    } else if ("MAIStreamMediaDashCam".equals(plugin.getPlugin())) {
                        valueView.setText("Midrive D07");
                    } else if ("MaiDashCamLowCostDown".equals(plugin.getPlugin())) {
                        valueView.setText("Midrive D08");
                    }
                    arrowView.setVisibility(View.GONE);
                    notifyView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case ROW_MAC:
                    nameView.setText(R.string.dc_device_detail_mac);
                    valueView.setText(device.getDeviceId());
                    notifyView.setVisibility(View.GONE);
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    dividerView.setVisibility(View.VISIBLE);
                    break;
                case ROW_FIRMWARE:
                    // Device info is read from the database on every bind rather than cached. If
                    // the info is missing or its version is empty, the row shows a blank value and
                    // no dot.
                    DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(getContext())
                            .getDeviceInfo(device.getDeviceId());
                    nameView.setText(R.string.dc_device_detail_fw_version);
                    arrowView.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(this);
                    dividerView.setVisibility(View.GONE);
                    if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getFWversion())) {
                        valueView.setText("");
                        notifyView.setVisibility(View.GONE);
                    } else {
                        valueView.setText(deviceInfo.getFWversion());
                        DBDeviceOtaInfo info = deviceDb.getDeviceOtaInfo(device.getDeviceId());
                        // The dot shows only when stored OTA info exists, flags a new version, and
                        // CommonUtils.isVersionLess ranks the installed version below the OTA
                        // version.
                        if (info != null && info.getNewVersion() && CommonUtils.isVersionLess(deviceInfo.getFWversion(), info.getVersion())) {
                            notifyView.setVisibility(View.VISIBLE);
                        } else {
                            notifyView.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) while the list is being changed; in that
            // case neither branch runs.
            if (getAdapterPosition() == ROW_NAME) {
                InputDialog inputDialog = new InputDialog(getContext());
                inputDialog.setTitle(getString(R.string.dc_device_detail_name));
                inputDialog.setText(getDisplayName());
                inputDialog.setHint(getString(R.string.dc_device_detail_name_hint));
                inputDialog.setMinLength(1);
                inputDialog.setMaxLength(30);
                inputDialog.setListener(new InputDialog.OnInputConfirmedListener() {
                    @Override
                    public void onInputConfirmed(String text) {
                        // The nickname is changed on the in-memory device before the save. If the
                        // save fails, saveNickName reloads the device, which undoes the change.
                        device.setNickName(text);
                        saveNickName();
                    }
                });
                inputDialog.show();
            } else if (getAdapterPosition() == ROW_FIRMWARE) {
                Intent intent = new Intent(getActivity(),
                        DeviceUpgradeActivity.class);
                // The upgrade screen receives the device id under the "bssid" key.
                intent.putExtra("bssid", device.getDeviceId());
                startActivity(intent);
            }
        }
    }

    private String getDisplayName() {
        if (!TextUtils.isEmpty(device.getNickName())) {
            return device.getNickName();
        } else {
            // Fallback name: plugin name plus characters taken from the end of the device id
            String id = device.getDeviceId();
            // Keeps the two characters before the last three, then the last two, and skips the
            // character at length minus 3. For example, "AA:BB:CC:DD:EE:FF" (length 17) gives
            // substring(12,14) = "EE" plus substring(15) = "FF", so "EEFF". This needs an id of at
            // least five characters.
            id = id.substring(id.length() - 5, id.length() - 3) + id.substring(id.length() - 2);
            return DashCamUtils.findPluginForDevice(getContext(), device.getDeviceId()).getPluginName() + "-" + id;
        }
    }


    private void saveNickName() {
        // The progress indicator is hidden in both callbacks.
        showCircleProgress();
        AddUpdateDeviceService service = new AddUpdateDeviceService(getContext(),
                new ResultCallback<DBDevice>() {
                    @Override
                    public void onSuccess(DBDevice result) {
                        hideCircleProgress();
                        // The changed device is written to the local database only after the
                        // service reports success; then the name row is rebound.
                        deviceDb.saveDevice(device);
                        adapter.notifyItemChanged(ROW_NAME);
                        if (getActivity() instanceof CustomActivity) {
                            ((CustomActivity) getActivity())
                                    .showToast(getString(R.string.modify_success));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        hideCircleProgress();
                        // The database still holds the last saved record, so reloading from it
                        // drops the nickname set in onClick.
                        device = deviceDb.getDevice(device.getDeviceId());
                        if (getActivity() instanceof CustomActivity) {
                            ((CustomActivity) getActivity()).showToast(msg);
                        }
                    }
                });
        service.addOrUpdateDevice(device);
    }

}
