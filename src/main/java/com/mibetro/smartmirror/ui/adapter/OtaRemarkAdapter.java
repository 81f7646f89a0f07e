/*
 * Turns an OTA info record's description into a RecyclerView list. The constructor splits the
 * description on newlines and builds a flat item list: one label row, then one row per line. Each
 * item carries its own view type. getItemViewType reports that type, onCreateViewHolder uses it to
 * pick a layout, and bindItem uses it to cast the item back to its subclass. The item list is
 * built once, in the constructor, and nothing shown changes it afterwards.
 */
package com.mibetro.smartmirror.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtaRemarkAdapter extends RecyclerView.Adapter<OtaRemarkAdapter.OtaViewHolder> {

    /**
     * These view type codes are stored in each item; both layouts bind their text into the view
     * with id name.
     */
    private static final int TYPE_LABEL = 0;
    private static final int TYPE_REMARK = 1;

    public List<OtaItem> items;

    private Context context;

    private DBDeviceOtaInfo otaInfo;

    public OtaRemarkAdapter(Context context, DBDeviceOtaInfo otaInfo) {
        this.context = context;
        this.otaInfo = otaInfo;

        items = new ArrayList<>();
        List<String> remarks = new ArrayList<>();
        // Example: "Fix A\nFix B" splits into two remarks, giving three items: the label, "Fix A"
        // and "Fix B". An empty or null description leaves remarks empty, so the list has no rows
        // at all. A blank line between entries becomes an empty remark row, while trailing blank
        // lines are dropped by split.
        if (!TextUtils.isEmpty(otaInfo.getDesc())) {
            String[] arrays = otaInfo.getDesc().split("\n");
            if (arrays != null && arrays.length > 0) {
                remarks = Arrays.asList(arrays);
            }
        }

        // The label heads the list only when there is at least one remark line, so an empty
        // description shows no lone heading.
        if (remarks.size() > 0) {
            items.add(new OtaLabelItem(context.getString(R.string.upgrade_remark_laber)));
        }
        for (String remark : remarks) {
            items.add(new OtaRemarkItem(remark));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public OtaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OtaViewHolder holder = null;
        switch (viewType) {
            case TYPE_LABEL:
                holder = new OtaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_item_ota_label, parent, false));
                break;
            case TYPE_REMARK:
                holder = new OtaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_item_ota_remark, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(OtaViewHolder holder, int position) {
        holder.bindItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class OtaViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;

        TextView versionView;

        View newerBadge;

        public OtaViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            versionView = (TextView) itemView.findViewById(R.id.version);
            newerBadge = itemView.findViewById(R.id.newer);
        }

        public void bindItem(OtaItem item) {
            // The holder's view type comes from the bound item's own viewType, so each cast
            // targets the subclass that set that type.
            switch (getItemViewType()) {
                case TYPE_LABEL: {
                    nameView.setText(((OtaLabelItem) item).label);
                    break;
                }
                case TYPE_REMARK: {
                    nameView.setText(((OtaRemarkItem) item).remark);
                    break;
                }
            }
        }
    }

    public class OtaItem {
        int viewType;

        public OtaItem(int viewType) {
            this.viewType = viewType;
        }
    }

    public class OtaLabelItem extends OtaItem {
        String label;

        public OtaLabelItem(String label) {
            super(TYPE_LABEL);
            this.label = label;
        }
    }

    public class OtaRemarkItem extends OtaItem {
        String remark;

        public OtaRemarkItem(String remark) {
            super(TYPE_REMARK);
            this.remark = remark;
        }
    }

}
