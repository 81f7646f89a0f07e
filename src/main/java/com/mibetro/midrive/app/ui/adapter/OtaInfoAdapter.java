/*
 * Shows an update's description as a list: the text is split into lines, and a heading row is
 * placed before one row per line. The constructor builds all items once from AppOtaInfo. Each item
 * stores its view type, which decides the layout inflated in createOtaViewHolder and the cast used
 * in OtaViewHolder.bind. Both kinds of row put their text in the name view.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.AppOtaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtaInfoAdapter extends RecyclerView.Adapter {

    private static final int TYPE_LABEL = 0;
    private static final int TYPE_REMARK = 1;

    private AppOtaInfo otaInfo;

    /**
     * The list is public. getItemCount treats null as an empty list.
     */
    public List<BaseItem> items;

    private Context context;

    public OtaInfoAdapter(Context context, AppOtaInfo otaInfo) {
        this.context = context;
        this.otaInfo = otaInfo;
        items = new ArrayList<>();

        List<String> remarks = new ArrayList<>();
        if (!TextUtils.isEmpty(otaInfo.getDesc())) {
            // String.split removes trailing empty strings. For example, "Fix A\nFix B" gives a
            // heading plus two remarks, three items in total. A description made only of newlines
            // splits to an empty array, so no rows are added.
            String[] remarkTexts = otaInfo.getDesc().split("\n");
            if (remarkTexts != null && remarkTexts.length > 0) {
                // Arrays.asList returns a fixed-size view of the array, but it is only read here.
                remarks = Arrays.asList(remarkTexts);
            }
        }
        // The heading is added only when at least one remark line exists, so an empty description
        // gives zero items.
        if (remarks.size() > 0) {
            items.add(new LabelItem(context.getString(R.string.upgrade_remark_laber)));
        }

        for (String remark : remarks) {
            items.add(new RemarkItem(remark));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOtaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOtaViewHolder((OtaViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the type stored on the item, either TYPE_LABEL or TYPE_REMARK.
        return items.get(position).viewType;
    }

    public OtaViewHolder createOtaViewHolder(ViewGroup parent, int viewType) {
        OtaViewHolder holder = null;
        // Items are only ever LabelItem or RemarkItem, so viewType is always one of the two cases
        // below.
        switch (viewType) {
            case TYPE_LABEL:
                holder = new OtaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ota_label, parent, false));
                break;
            case TYPE_REMARK:
                holder = new OtaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ota_remark, parent, false));
                break;
        }
        return holder;
    }

    public void bindOtaViewHolder(OtaViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public class BaseItem {
        int viewType;

        public BaseItem(int viewType) {
            this.viewType = viewType;
        }
    }

    public class LabelItem extends BaseItem {

        String text;

        public LabelItem(String text) {
            super(TYPE_LABEL);
            this.text = text;
        }
    }

    public class RemarkItem extends BaseItem {

        String text;

        public RemarkItem(String text) {
            super(TYPE_REMARK);
            this.text = text;
        }
    }

    public class OtaViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView versionView;
        View newerView;

        public OtaViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            versionView = (TextView) itemView.findViewById(R.id.version);
            newerView = itemView.findViewById(R.id.newer);
        }

        public void bind(BaseItem item) {
            // The holder's view type comes from getItemViewType for the item it was created for,
            // so the cast below matches the item's class.
            switch (getItemViewType()) {
                case TYPE_LABEL:
                    nameView.setText(((LabelItem) item).text);
                    break;
                case TYPE_REMARK:
                    nameView.setText(((RemarkItem) item).text);
                    break;
            }
        }
    }
}
