/*
 * Shows the state of the SD card. A title, icon and message are chosen from the SDSTATUS value,
 * and a list of space figures per recording category is shown only when the status is OK.
 * updateSpace rebuilds the shared categories list from whichever SDSpace fields are non-empty,
 * applies the status through updateStatus, and refreshes the adapter. DetailAdapter takes its row
 * count from categories, and DetailHolder maps each row's category back to a label and the
 * matching SDSpace value. createView must run before either update method, because both use the
 * views and adapter it creates.
 */
package com.mibetro.dashcam.ui.fragment;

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
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.model.SDSpace;
import com.mibetro.midrive.base.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * use for view SD card space
 */
public class FragmentDeviceSDStatus extends BaseFragment {

    /**
     * These codes identify rows stored in categories; they do not set display order. Rows appear
     * in the order updateSpace adds them: total, photo, event, park, normal.
     */
    private static final int CATEGORY_TOTAL = 0;
    private static final int CATEGORY_PHOTO = 1;
    private static final int CATEGORY_EVENT = 2;
    private static final int CATEGORY_NORMAL = 3;
    private static final int CATEGORY_PARK = 4;
    /**
     * Posted to mSafeHandler 2000 ms after each CHECKING status.
     */
    private static final int RECHECK_DELAY_MSG = 1;

    private View rootView;
    private SDSpace spaceInfo;
    private RecyclerView detailList;
    private DetailAdapter adapter;
    /**
     * The row model shared by updateSpace, getItemCount and DetailHolder.bind. Each entry is one
     * CATEGORY_ code, and the list is rebuilt in full on every updateSpace.
     */
    private List<Integer> categories = new ArrayList<>();
    private View detailContainer;
    private ImageView statusIcon;
    private TextView statusInfo;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dc_fragment_sdcard_status, container);
        detailContainer = rootView.findViewById(R.id.sdcard_detail_container);
        detailList = (RecyclerView) rootView.findViewById(R.id.sdcard_detail_list);
        statusIcon = (ImageView) rootView.findViewById(R.id.sdcard_icon);
        statusInfo = (TextView) rootView.findViewById(R.id.sdcard_info);
        // The list keeps a fixed size, which tells RecyclerView that adapter changes do not resize
        // the view itself.
        detailList.setLayoutManager(new LinearLayoutManager(getActivity()));
        detailList.setItemAnimator(new DefaultItemAnimator());
        detailList.setHasFixedSize(true);
        adapter = new DetailAdapter();
        detailList.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * space must be non-null, because its getters are called straight away. For example, if only
     * the total and normal values are non-empty, categories becomes [0, 3] and two rows are shown.
     */
    public void updateSpace(SDSpace space, SDSTATUS sdstatus) {
        this.spaceInfo = space;
        if(categories.size() > 0){
            categories.clear();
        }
        if (!TextUtils.isEmpty(spaceInfo.getTotalSpace())) {
            categories.add(CATEGORY_TOTAL);
        }
        if(!TextUtils.isEmpty(spaceInfo.getPhotoSpace())){
            categories.add(CATEGORY_PHOTO);
        }
        if(!TextUtils.isEmpty(spaceInfo.getEventSpace())){
            categories.add(CATEGORY_EVENT);
        }
        if(!TextUtils.isEmpty(spaceInfo.getParkSpace())){
            categories.add(CATEGORY_PARK);
        }
        if(!TextUtils.isEmpty(spaceInfo.getNormalSpace())){
            categories.add(CATEGORY_NORMAL);
        }
        updateStatus(sdstatus);
        // Only OK shows the detail container, so only then is the list refreshed. A rebuilt list
        // under any other status appears at the next OK update.
        if(SDSTATUS.OK.equals(sdstatus)){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Read only by the LOWCAP branch of updateStatus. Call setCapacity before that update;
     * otherwise the message placeholder gets null.
     */
    private String capacity;
    public void setCapacity(String capacity){
        this.capacity = capacity;
    }

    /**
     * Every branch sets the activity title, the icon and the info text's visibility. Only OK shows
     * the detail container and hides the info text. A null or unlisted status matches no branch
     * and leaves the views as they were.
     */
    public void updateStatus(SDSTATUS sdstatus){
        if(SDSTATUS.OK == sdstatus) {
            getActivity().setTitle(R.string.dc_sd_status_normal);
            detailContainer.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.GONE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_normal);
        }else if(SDSTATUS.LOWCAP == sdstatus) {
            getActivity().setTitle(R.string.dc_sd_status_lowspace);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            // This is the only message that takes an argument: the capacity string formatted into
            // the low-space text.
            statusInfo.setText(getString(R.string.dc_sd_status_lowspace_info, capacity));
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.LOWCLASS == sdstatus) {
            getActivity().setTitle(R.string.dc_sd_status_lowclass);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            statusInfo.setText(R.string.dc_sd_status_lowclass_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.LOWSPD == sdstatus) {
            getActivity().setTitle(R.string.dc_sd_status_lowwrspd);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            statusInfo.setText(R.string.dc_sd_status_lowwrspd_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.AGED == sdstatus) {
            getActivity().setTitle(R.string.dc_sd_status_aged);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            statusInfo.setText(R.string.dc_sd_status_aged_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.BREAKEN == sdstatus){
            getActivity().setTitle(R.string.dc_sd_status_broken);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            statusInfo.setText(R.string.dc_sd_status_broken_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.NONO == sdstatus){
            getActivity().setTitle(R.string.dc_sd_status_notfound);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            // NONO is the only status that uses the error icon; every other non-OK status uses the
            // warning icon.
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_error);
            statusInfo.setText(R.string.dc_sd_status_notfound_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.ERROR == sdstatus){
            getActivity().setTitle(R.string.dc_sd_status_error);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            statusInfo.setText(R.string.dc_sd_status_error_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.CHECKING == sdstatus) {
            // Each CHECKING update queues another recheck message without removing one already
            // pending, so repeated CHECKING calls can queue several.
            mSafeHandler.sendEmptyMessageDelayed(RECHECK_DELAY_MSG, 2000);
            getActivity().setTitle(R.string.dc_sd_status_optimizing);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            statusInfo.setText(R.string.dc_sd_status_optimizing_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }else if(SDSTATUS.UNUSE == sdstatus){
            getActivity().setTitle(R.string.dc_sd_status_not_ready);
            detailContainer.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusInfo.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.mipmap.dc_ic_sd_warn);
            statusInfo.setText(R.string.dc_sd_status_not_ready_info);
            statusInfo.setTextColor(getResources().getColor(R.color.dc_text_color_Orange));
        }
    }


    /**
     * The adapter's rows are the entries of categories. The platform callbacks forward to typed
     * helpers that work with DetailHolder directly.
     */
    public class DetailAdapter extends RecyclerView.Adapter {


        public void bindHolder(DetailHolder holder, int position) {
            holder.bind(position);
        }

        public DetailHolder createHolder(ViewGroup parent, int viewType) {
            return new DetailHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_sd_detail, parent, false));
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever returns a DetailHolder from
            // createHolder.
            bindHolder((DetailHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

    }

    public class DetailHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView valueView;
        View dividerView;

        public DetailHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            valueView = (TextView) itemView.findViewById(R.id.value);
            dividerView = itemView.findViewById(R.id.divide);
        }

        public void bind(int position) {
            // position indexes categories, while the value shown is read from spaceInfo at bind
            // time. Both come from the most recent updateSpace call.
            int category = categories.get(position);
            switch (category) {
                case CATEGORY_TOTAL:
                    nameView.setText(R.string.dc_sd_detail_storage_total);
                    valueView.setText(spaceInfo.getTotalSpace());
                    break;
                case CATEGORY_PHOTO:
                    nameView.setText(R.string.dc_sd_detail_storage_photo);
                    // The photo figure is formatted into a string resource instead of being shown
                    // raw like the other values.
                    valueView.setText(getString(R.string.dc_sd_detail_storage_photo_count, spaceInfo.getPhotoSpace()));
                    break;
                case CATEGORY_EVENT:
                    nameView.setText(R.string.dc_sd_detail_storage_event);
                    valueView.setText(spaceInfo.getEventSpace());
                    break;
                case CATEGORY_NORMAL:
                    nameView.setText(R.string.dc_sd_detail_storage_normal);
                    valueView.setText(spaceInfo.getNormalSpace());
                    break;
                case CATEGORY_PARK:
                    nameView.setText(R.string.dc_sd_detail_storage_park);
                    valueView.setText(spaceInfo.getParkSpace());
                    break;
            }
            // The divider is hidden on the last row only. With three rows, positions 0 and 1 show
            // it and position 2 hides it.
            dividerView.setVisibility(position == categories.size() - 1 ? View.GONE : View.VISIBLE);
        }
    }
}
