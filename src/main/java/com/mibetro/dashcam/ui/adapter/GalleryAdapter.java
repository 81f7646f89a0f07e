/*
 * Shows a RecyclerView list of media groups and reports row taps to an optional listener. Each row
 * has a thumbnail or a plain color placeholder, a name, a count and a video badge. The owner
 * supplies rows through setItems and the listener through setOnItemClickListener. onBindViewHolder
 * hands each position to the holder's bind, which reads the shared items list and ImageDisplayer.
 */
package com.mibetro.dashcam.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    /**
     * Starts empty so getItemCount is 0 before setItems is called; setItems may also replace it
     * with null, which getItemCount treats as empty.
     */
    private List<MediaTypeItem> items = new ArrayList<>();
    private Context context;
    private ImageDisplayer imageLoader;
    private OnItemClickListener listener;

    public GalleryAdapter(Context context) {
        this.context = context;
        imageLoader = ServiceProvider.getImageDisplayer(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list by reference and sends no change notification, so the caller has to
     * notify the adapter after setting or editing the list for rows to refresh.
     */
    public void setItems(List<MediaTypeItem> items) {
        this.items = items;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new GalleryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dc_item_device_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Delegates to the default, so every row uses the one gallery layout.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView typeName;
        TextView typeCount;

        View divider;
        ImageView videoIcon;

        /**
         * Rebound on each bind so a recycled holder reports the item it currently shows, not one
         * from an earlier position.
         */
        MediaTypeItem item;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_video);
            videoIcon = itemView.findViewById(R.id.iv_gallery_video);
            typeName = itemView.findViewById(R.id.tv_media_type_name);
            typeCount = itemView.findViewById(R.id.tv_media_type_count);

            divider = itemView.findViewById(R.id.gallery_line);
        }

        public void bind(int position) {
            item = items.get(position);
            // Hides the separator only under the final row; with three items, position 2 is
            // invisible while positions 0 and 1 are visible.
            divider.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            videoIcon.setVisibility(item.video ? View.VISIBLE : View.INVISIBLE);
            typeName.setText(item.name);
            typeCount.setText(String.valueOf(item.count));
            // The else branch resets a recycled view to a color placeholder so it does not keep a
            // thumbnail from a previous item.
            if (!TextUtils.isEmpty(item.thumbnail)) {
                imageLoader.displayImage(item.thumbnail, thumbnail);
            } else {
                ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.image_default_color));
                thumbnail.setImageDrawable(drawable);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is read at tap time, so one set after binding still receives clicks;
            // with none set, taps are ignored.
            if (listener != null) {
                listener.onItemClick(item);
            }
        }

    }

    public static class MediaTypeItem {
        public String name;
        public boolean video;
        public int count;
        public String thumbnail;
        /**
         * Payload carried with the row for the click listener; this adapter never reads it.
         */
        public Object data;


    }

    public interface OnItemClickListener {
        void onItemClick(MediaTypeItem item);
    }
}
