/*
 * Shows a fixed two-row settings list, SD card status and SD card format, each row with a name, an
 * empty value and a divider. The adapter passes its SettingClickListener to every holder it
 * creates. bind fills a row by its position. onClick maps the tapped position to the matching
 * listener method after a rapid-click check.
 */
package com.mibetro.dashcam.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.ui.ClickThrottle;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder> {

    /**
     * Must match the positions handled in SettingViewHolder: 0 for status and 1 for format.
     */
    private static final int ITEM_COUNT = 2;

    private SettingClickListener listener;

    public SettingAdapter(SettingClickListener listener) {
        this.listener = listener;
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createSettingViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(final SettingViewHolder holder, int position) {
        bindSettingViewHolder(holder, position);
    }

    public SettingViewHolder createSettingViewHolder(ViewGroup parent, int type) {
        SettingViewHolder holder = new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_setting, parent, false), listener);
        return holder;
    }

    public void bindSettingViewHolder(SettingViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return ITEM_COUNT;
    }

    protected class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * These are row positions, not view types; bind and onClick both switch on them.
         */
        private static final int ITEM_SD_STATUS = 0;
        private static final int ITEM_SD_FORMAT = 1;

        TextView name;
        TextView value;
        View arrow;
        View divider;

        private SettingClickListener listener;

        public SettingViewHolder(View itemView, SettingClickListener listener) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.value);
            arrow = itemView.findViewById(R.id.list_arrow);
            divider = itemView.findViewById(R.id.divide);

            this.listener = listener;
        }

        public void bind(int position) {
            switch(position) {
                case ITEM_SD_STATUS:
                    name.setText(R.string.dc_sd_status);
                    // Cleared on each bind so a recycled row never keeps earlier value text.
                    value.setText("");
                    itemView.setOnClickListener(this);
                    divider.setVisibility(View.VISIBLE);
                    break;
                case ITEM_SD_FORMAT:
                    name.setText(R.string.dc_sd_format);
                    value.setText("");
                    itemView.setOnClickListener(this);
                    // The last row has no divider under it; GONE also removes the divider's space.
                    divider.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Returns without acting when ClickThrottle.isRapidClick returns true.
            if(ClickThrottle.isRapidClick()){
                return;
            }
            // getAdapterPosition gives NO_POSITION, which is -1, while the adapter has pending
            // changes; that matches no case, so the tap is ignored.
            switch (getAdapterPosition()) {
                case ITEM_SD_STATUS:
                    if (listener != null) {
                        listener.onSdStatusClick();
                    }
                    break;
                case ITEM_SD_FORMAT:
                    if (listener != null) {
                        listener.onSdFormatClick();
                    }
                    break;
            }
        }
    }

    /**
     * Receives one call per accepted tap on the matching row, and only when a listener was passed
     * to the adapter.
     */
    public interface SettingClickListener{
        void onSdStatusClick();
        void onSdFormatClick();
    }
}
