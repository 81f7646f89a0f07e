/*
 * Builds an update-info list from optional OTA details and a device. It shows the description's
 * lines under a remark label, then a version label and a device row with the device name and
 * stored firmware version. The constructor flattens the input into typed OtaItem rows once.
 * getItemViewType reads each row's type, createOtaViewHolder picks a layout from it, and bind
 * switches on the same type to cast and fill the row; the three TYPE_ constants tie these steps
 * together.
 */
package com.mibetro.dashcam.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;

import java.util.ArrayList;
import java.util.List;

public class OtaInfoAdapter extends RecyclerView.Adapter<OtaInfoAdapter.OtaViewHolder> {

    private Context context;

    public List<OtaItem> items;

    public OtaInfoAdapter(Context context, DBDeviceOtaInfo otaInfo, DBDevice device) {
        this.context = context;
        items = new ArrayList<>();
        // Without OTA details the list is just the device row, with no labels.
        if (otaInfo == null) {
            items.add(new DeviceItem(device));
        } else {
            List<String> remarks = new ArrayList<>();
            if (!TextUtils.isEmpty(otaInfo.getDesc())) {
                // String.split keeps blank lines between other lines but drops trailing ones, so
                // "a\n\nb\n" gives the three remarks "a", "" and "b".
                String[] array = otaInfo.getDesc().split("\n");
                if (array != null) {
                    for (String line : array) {
                        remarks.add(line);
                    }
                }
            }
            // The remark label is added only when at least one line exists, so an empty
            // description shows no remark section. For "a\nb" with a device, the rows are label,
            // a, b, label, device: five in all.
            if (remarks.size() > 0) {
                items.add(new LabelItem(this.context.getString(R.string.dc_device_ota_remark_label)));
            }
            for (String r : remarks) {
                items.add(new RemarkItem(r));
            }
            if (device != null) {
                items.add(new LabelItem(this.context.getString(R.string.dc_device_ota_version_label)));
                items.add(new DeviceItem(device));
            }
        }
    }

    @Override
    public OtaViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createOtaViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(final OtaViewHolder holder, int position) {
        bindOtaViewHolder(holder, position);
    }

    /**
     * A nickname wins when set; otherwise the name is the plugin name found for the device ID, a
     * dash, and four characters from the end of the ID.
     */
    private String getDeviceName(DBDevice device) {
        if (!TextUtils.isEmpty(device.getNickName())) {
            return device.getNickName();
        } else {
            String id = device.getDeviceId();
            // Takes the fifth- and fourth-last characters and the last two, skipping the
            // third-last: for the ID "ABCDEFGH" this is "DE" + "GH" = "DEGH". An ID shorter than
            // five characters makes substring throw StringIndexOutOfBoundsException.
            String plate = id.substring(id.length() - 5, id.length() - 3) + id.substring(id.length() - 2);
            return DashCamUtils.findPluginForDevice(context, device.getDeviceId()).getPluginName() + "-" + plate;
        }
    }

    public OtaViewHolder createOtaViewHolder(ViewGroup parent, int type) {
        OtaViewHolder holder = null;
        // Only the three TYPE_ values have a case; any other type returns null.
        switch (type) {
            case TYPE_LABEL: {
                holder = new OtaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_ota_label, parent, false));
            }
            break;
            case TYPE_REMARK: {
                holder = new OtaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_ota_remark, parent, false));
            }
            break;
            case TYPE_DEVICE: {
                holder = new OtaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_ota_device, parent, false));
            }
            break;
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    public void bindOtaViewHolder(OtaViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public class OtaViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView version;

        public OtaViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            version = itemView.findViewById(R.id.version);
        }

        public void bind(OtaItem item) {
            // getItemViewType here is the type this holder was created for, which matches the
            // row's OtaItem type, so each cast below fits the item.
            switch (getItemViewType()) {
                case TYPE_LABEL: {
                    name.setText(((LabelItem) item).text);
                }
                break;
                case TYPE_REMARK: {
                    name.setText(((RemarkItem) item).text);
                }
                break;
                case TYPE_DEVICE: {
                    DBDevice d = ((DeviceItem) item).device;
                    // The firmware version is read from the local device database on each bind; if
                    // no info is stored, the version field is left blank.
                    DBDeviceInfo dbDeviceInfo = DeviceDatabase.getInstance(context).getDeviceInfo(d.getDeviceId());
                    name.setText(getDeviceName(d));
                    version.setText(dbDeviceInfo != null ? dbDeviceInfo.getFWversion() : "");
                }
                break;
            }
        }
    }

    /**
     * Base row carrying the view type; each subclass sets the type in its constructor and adds the
     * text or device to show.
     */
    public class OtaItem {
        int type;

        public OtaItem(int type) {
            this.type = type;
        }
    }

    public class LabelItem extends OtaItem {
        String text;

        public LabelItem(String text) {
            super(TYPE_LABEL);
            this.text = text;
        }
    }

    public class RemarkItem extends OtaItem {
        String text;

        public RemarkItem(String text) {
            super(TYPE_REMARK);
            this.text = text;
        }
    }

    public class DeviceItem extends OtaItem {
        DBDevice device;

        public DeviceItem(DBDevice device) {
            super(TYPE_DEVICE);
            this.device = device;
        }
    }

    private static final int TYPE_LABEL = 0;
    private static final int TYPE_REMARK = 1;
    private static final int TYPE_DEVICE = 2;
}
