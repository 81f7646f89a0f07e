/*
 * Shows a fixed six-row detail list for one bound device taken from the fragment arguments under
 * "device": a head row with an icon chosen by plugin, then name, storage, device ID, security code
 * and firmware version. createView inflates the layout and calls loadDevice. loadDevice reads the
 * stored detail from DatabaseManager, or fetches it with GetBindDeviceDetailService and calls
 * itself again when that succeeds. Only once the detail is present does it pick the plugin display
 * name, attach the adapter and start an OTA check, whose success rebinds the firmware row. Rows
 * read the shared deviceDetail, pluginName and platformDevice fields, so these must be set before
 * the adapter is attached. Tapping the firmware row opens the upgrade screen.
 */
package com.mibetro.smartmirror.ui.fragment;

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
import android.widget.Toast;

import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.BaseFragment;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DatabaseManager;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.model.DeviceWholeDetail;
import com.mibetro.smartmirror.ota.RomCheckRequest;
import com.mibetro.smartmirror.service.api.GetBindDeviceDetailService;
import com.mibetro.smartmirror.ui.activity.SmartMirrorUpgradeActivity;

public class DeviceDetailFragment extends BaseFragment {
    private static final String TAG = "a";

    /**
     * Adapter positions for each row; getItemViewType and bindRow switch on these, so a row's
     * position is its identity and ROW_COUNT must stay one past the last of them.
     */
    private static final int ROW_DEVICE = 0;
    private static final int ROW_NAME = 1;
    private static final int ROW_ROM = 2;
    private static final int ROW_IMEI = 3;
    private static final int ROW_SECURITY_CODE = 4;
    private static final int ROW_FIRMWARE = 5;

    private static final int ROW_COUNT = 6;

    /**
     * View types returned by getItemViewType and passed to createItemViewHolder; both build an
     * ItemViewHolder and differ only in the layout inflated.
     */
    private static final int VIEW_TYPE_HEAD = 1;
    private static final int VIEW_TYPE_ITEM = 2;


    private DeviceDetailAdapter adapter;
    private RecyclerView recyclerView;
    private PlatformDevice platformDevice;
    /**
     * Stored detail for the device; null until found in the database, and every item row
     * dereferences it while binding.
     */
    private DBDeviceDetail deviceDetail;
    private DatabaseManager deviceManager;

    /**
     * Display name for the device's plugin, set in loadDevice and used as the prefix of the name
     * row.
     */
    private String pluginName;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true the inflater adds the layout to container and returns container,
        // so initViews looks the list up inside it.
        View view = inflater.inflate(R.layout.sm_fragment_detail, container, true);
        // Must be set before loadDevice, which reads the detail from it, and before any row binds,
        // since the firmware row queries it for OTA info.
        deviceManager = DatabaseManager.getInstance(getContext());
        initViews(view);
        loadDevice();
    }

    private void initViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // The adapter is created here but only attached in loadDevice once deviceDetail and
        // pluginName exist, because binding any item row reads them.
        adapter = new DeviceDetailAdapter();
    }

    private void loadDevice() {
        // Fails fast when the arguments carry no device, since the rest of the fragment, including
        // every bind, assumes platformDevice is non-null.
        platformDevice = getArguments().getParcelable("device");
        if (platformDevice == null) {
            Logger.error(TAG, "not an available device!");
            throw new IllegalArgumentException("not an available device!");
        }
        deviceDetail = deviceManager.getDeviceDetail(platformDevice.getDeviceId());
        // With no stored detail it is fetched from the server first; the list fills once the
        // detail is stored.
        if (deviceDetail == null) {
            new GetBindDeviceDetailService(getContext(), new ResultCallback<DeviceWholeDetail>() {
                @Override
                public void onSuccess(DeviceWholeDetail result) {
                    // isAdded guards against the fragment having been detached while the request
                    // ran; loadDevice is re-entered to read the detail back from the database
                    // instead of taking it from result.
                    if (isAdded() && result != null && result.getDbDeviceDetail() != null) {
                        loadDevice();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Logger.error(TAG, "get device detail failed: " + errorCode + " " + msg);
                    // The toast is skipped when the message is empty or the fragment is detached;
                    // on error the adapter stays unattached.
                    if (isAdded() && !TextUtils.isEmpty(msg)) {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }).getBindDeviceDetail(platformDevice.getDeviceId());
            return;
        }

        // Maps the plugin identifier to a display-name string resource; any identifier not listed
        // falls through to sm_ford_plugin_name.
        if ("MJSmartMirror".equals(platformDevice.getPlugin())) {
            pluginName = getString(R.string.sm_mj_plugin_name);
        } else if ("70maiSmartMirror".equals(platformDevice.getPlugin())) {
            pluginName = getString(R.string.sm_70mai_plugin_name);
        } else if ("70mai2SmartMirror".equals(platformDevice.getPlugin())) {
            pluginName = getString(R.string.sm_70mai2_plugin_name);
        } else if ("70mai3SmartMirror".equals(platformDevice.getPlugin())) {
            pluginName = getString(R.string.sm_70mai3_plugin_name);
        } else if ("70mai4SmartMirror".equals(platformDevice.getPlugin())) {
            pluginName = getString(R.string.sm_70mai4_plugin_name);
        } else if ("70mai5SmartMirror".equals(platformDevice.getPlugin())) {
            pluginName = getString(R.string.sm_70mai5_plugin_name);
        } else if ("70mai6SmartMirror".equals(platformDevice.getPlugin())) {
            pluginName = getString(R.string.sm_70mai6_plugin_name);
        } else {
            pluginName = getString(R.string.sm_ford_plugin_name);
        }

        // Attaching the adapter triggers binding of all six rows, which is why this waits until
        // deviceDetail and pluginName are set.
        recyclerView.setAdapter(adapter);

        // The OTA check runs only after deviceDetail is known, because every request field comes
        // from it.
        loadOtaInfo();
    }

    public void loadOtaInfo() {
        // The result itself is not used: on success only the firmware row is rebound, and bindRow
        // re-reads OTA info from deviceManager to decide on the new-version marker. Errors are
        // ignored, leaving whatever OTA info was already stored.
        RomCheckRequest romCheckRequest = new RomCheckRequest(getActivity(), new ResultCallback<DBDeviceOtaInfo>() {
            @Override
            public void onSuccess(DBDeviceOtaInfo romCheckResult) {
                adapter.notifyItemChanged(ROW_FIRMWARE);
            }

            @Override
            public void onError(int errorCode, String msg) {

            }
        });
        romCheckRequest.requestRomCheck(deviceDetail.getChannel(), deviceDetail.getType(),
                deviceDetail.getModule(), deviceDetail.getDeviceID(), deviceDetail.getSoftwareVersionNumber(),
                deviceDetail.getSoftwareSubVersion());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row so the firmware row re-queries stored OTA info, for example after
        // returning from the upgrade screen; deviceDetail itself is not reloaded.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds "name-XXXX" from the last four characters of the device ID: name "Mirror" and ID
     * "ABCD123456" give "Mirror-3456", while an ID of four or fewer characters is appended whole.
     * deviceId must be non-null.
     */
    private String maskDeviceId(String name, String deviceId) {
        String mask;
        if (deviceId.length() > 4) {
            mask = name + "-" + deviceId.substring(deviceId.length() - 4);
        } else {
            mask = name + "-" + deviceId;
        }
        return mask;
    }

    /**
     * Row count and types are fixed by the ROW_ constants; content comes from the fragment's
     * fields, not from an item list.
     */
    public class DeviceDetailAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemViewHolder builds an ItemViewHolder for both view
            // types.
            bindItemViewHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder holder = null;
            switch (viewType) {
                case VIEW_TYPE_HEAD:
                    holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_item_device_detail_head, parent, false));
                    break;
                case VIEW_TYPE_ITEM:
                    holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_item_device_detail, parent, false));
                    break;
            }
            return holder;
        }

        public void bindItemViewHolder(ItemViewHolder holder, int position) {
            holder.bindRow(position);
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // With getItemCount fixed at ROW_COUNT, only positions 0 to 5 are requested, so the
            // default branch is not reached by this adapter.
            switch (position) {
                case ROW_DEVICE:
                    type = VIEW_TYPE_HEAD;
                    break;
                case ROW_NAME:
                case ROW_ROM:
                case ROW_IMEI:
                case ROW_SECURITY_CODE:
                case ROW_FIRMWARE:
                    type = VIEW_TYPE_ITEM;
                    break;
                default:
                    type = super.getItemViewType(position);
            }
            return type;
        }

        @Override
        public int getItemCount() {
            return ROW_COUNT;
        }
    }

    /**
     * One holder class serves both layouts; the head row binds only iconView, while item rows use
     * the other views.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView iconView;
        TextView valueView;
        View notifyView;
        View divideView;
        View arrowView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            valueView = (TextView) itemView.findViewById(R.id.value);
            arrowView = itemView.findViewById(R.id.list_arrow);
            divideView = itemView.findViewById(R.id.divide);
            notifyView = itemView.findViewById(R.id.notify);
        }

        /**
         * Holders are recycled across rows, so each item row sets arrow, divider, notify marker
         * and click listener explicitly; otherwise a holder last used for the firmware row would
         * keep its arrow and listener on another row.
         */
        public void bindRow(int position) {
            switch (position) {
                case ROW_DEVICE:
                    // The icon is chosen from the same plugin identifiers as in loadDevice; an
                    // identifier not listed gets the MJ icon.
                    if ("MJSmartMirror".equals(platformDevice.getPlugin())) {
                        iconView.setImageResource(R.mipmap.sm_ic_mj_device);
                    } else if ("70maiSmartMirror".equals(platformDevice.getPlugin())) {
                        iconView.setImageResource(R.mipmap.sm_ic_mai_device);
                    } else if ("70mai2SmartMirror".equals(platformDevice.getPlugin())) {
                        iconView.setImageResource(R.mipmap.sm_ic_mai2_device);
                    } else if ("70mai3SmartMirror".equals(platformDevice.getPlugin())) {
                        iconView.setImageResource(R.mipmap.sm_ic_mai3_device);
                    } else if ("70mai4SmartMirror".equals(platformDevice.getPlugin())) {
                        iconView.setImageResource(R.mipmap.sm_ic_mai4_device);
                    } else if ("70mai5SmartMirror".equals(platformDevice.getPlugin())) {
                        iconView.setImageResource(R.mipmap.sm_ic_mai5_device);
                    } else if ("70mai6SmartMirror".equals(platformDevice.getPlugin())) {
                        iconView.setImageResource(R.mipmap.sm_ic_mai4_device);
                    } else {
                        iconView.setImageResource(R.mipmap.sm_ic_mj_device);
                    }
                    break;
                case ROW_NAME: {
                    nameView.setText(R.string.sm_device_detail_name);
                    String name = maskDeviceId(pluginName, deviceDetail.getDeviceID());
                    valueView.setText(name);
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    divideView.setVisibility(View.VISIBLE);
                    notifyView.setVisibility(View.GONE);
                    break;
                }
                case ROW_ROM: {
                    nameView.setText(R.string.sm_device_detail_rom);
                    // Both values must be present and positive: total 8 GB with 3 GB used shows 5
                    // GB free out of 8 GB through the format string, while a missing or zero value
                    // shows "--" for both.
                    if (deviceDetail.getRomTotal() != null && deviceDetail.getRomTotal() > 0 && deviceDetail.getRomUsed() != null && deviceDetail.getRomUsed() > 0) {
                        String valueFree = CommonUtils.formatFileSize(deviceDetail.getRomTotal() - deviceDetail.getRomUsed(), null, 2);
                        String valueTotal = CommonUtils.formatFileSize(deviceDetail.getRomTotal(), null, 2);
                        valueView.setText(getString(R.string.sm_device_detail_rom_valuse, valueFree, valueTotal));
                    } else {
                        valueView.setText(getString(R.string.sm_device_detail_rom_valuse, "--", "--"));
                    }
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    divideView.setVisibility(View.VISIBLE);
                    notifyView.setVisibility(View.GONE);
                    break;
                }
                case ROW_IMEI: {
                    nameView.setText(R.string.sm_device_detail_imei);
                    String model = deviceDetail.getDeviceID();
                    valueView.setText(TextUtils.isEmpty(model) ? "--" : model);
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    divideView.setVisibility(View.VISIBLE);
                    notifyView.setVisibility(View.GONE);
                    break;
                }
                case ROW_SECURITY_CODE: {
                    nameView.setText(R.string.sm_device_detail_securitycode);
                    String securityCode = deviceDetail.getSecurityCode();
                    // The hint is appended only when a code exists; an empty code shows just "--".
                    valueView.setText(TextUtils.isEmpty(securityCode) ? "--" : securityCode + "  " + getString(R.string.sm_device_detail_securitycode_hint));
                    arrowView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    divideView.setVisibility(View.VISIBLE);
                    notifyView.setVisibility(View.GONE);
                    break;
                }
                case ROW_FIRMWARE: {
                    nameView.setText(R.string.fw_version);
                    String v = deviceDetail.getSoftwareVersionNumber();
                    valueView.setText(TextUtils.isEmpty(v) ? "--" : v);
                    // Only this row is clickable and shows an arrow, and it hides the divider as
                    // the last row.
                    arrowView.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(this);
                    divideView.setVisibility(View.GONE);

                    // The new-version marker comes from OTA info stored under the device ID and
                    // shows only when such a record exists and reports a new version.
                    DBDeviceOtaInfo dbDeviceOtaInfo = deviceManager.getDeviceOtaInfo(deviceDetail.getDeviceID());
                    boolean hasNewVersion = (dbDeviceOtaInfo != null && dbDeviceOtaInfo.getNewVersion());
                    notifyView.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
                    break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the holder's current position; only the firmware row
            // registers this listener, and the upgrade screen receives the device ID under
            // "baseDeviceId".
            switch (getAdapterPosition()) {
                case ROW_FIRMWARE: {
                    Bundle bundle = new Bundle();
                    bundle.putString("baseDeviceId", deviceDetail.getDeviceID());
                    CommonUtils.startActivity(getContext(), SmartMirrorUpgradeActivity.class, bundle);
                    break;
                }
            }
        }
    }
}
