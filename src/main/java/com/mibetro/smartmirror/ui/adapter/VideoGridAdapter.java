/*
 * Shows a grid of recorded videos under collapsible section headers. It reads a flat list in which
 * each VideoGroup header is followed by its CardvrVideo items. Headers span a full row through the
 * span size lookup installed on the layout manager, while each video takes one cell. The caller
 * owns and refills the item list. Clicks go out through two listeners: one is told which video or
 * group was clicked, the other is asked to toggle a group's expansion. A play icon marks the
 * selected video and, on a collapsed group, the selected group.
 */
package com.mibetro.smartmirror.ui.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.model.CardvrVideo;

import java.util.ArrayList;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VideoGridViewHolder> {

    private static final int LAYOUT_SECTION = R.layout.sm_item_video_section;
    private static final int LAYOUT_VIDEO = R.layout.sm_item_video;

    private final Context context;
    /**
     * This is the same list object the caller refills; the adapter never copies it, so in-place
     * changes show after a notify call.
     */
    private ArrayList<Object> items;
    private GridLayoutManager gridLayoutManager;
    private final VideoSelectListener videoListener;
    private final VideoGroupListener groupListener;
    /**
     * Selection is stored by name, so rows are matched against it by name rather than by object
     * identity when they are bound.
     */
    private String selectedVideoName;
    private String selectedGroupName;

    public VideoGridAdapter(Context context, ArrayList<Object> items, final GridLayoutManager glm,
                            VideoSelectListener listener, VideoGroupListener groupListener) {
        this.context = context;
        this.videoListener = listener;
        this.groupListener = groupListener;
        this.items = items;
        this.gridLayoutManager = glm;
        // Example with 3 columns: a header returns 3 and fills a whole row, and a video returns 1
        // and shares a row with up to two others.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                return isGroupItem(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
    }

    public void setSelectedVideo(CardvrVideo selectedVideo) {
        this.selectedVideoName = selectedVideo.getName();
    }

    public void setSelectedGroup(VideoGroup videoGroup) {
        this.selectedGroupName = videoGroup.getTitle();
    }

    public boolean isGroupExpanded(int position) {
        Object item = items.get(position);
        if (item instanceof VideoGroup) {
            return ((VideoGroup) item).expanded;
        }
        return false;
    }

    private boolean isGroupItem(int position) {
        return items.get(position) instanceof VideoGroup;
    }

    @Override
    public VideoGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // Types 0 and 1 are both headers and share the section layout; getItemViewType explains
        // the split.
        switch (viewType) {
            case 0:
            case 1: {
                itemView = LayoutInflater.from(context).inflate(LAYOUT_SECTION, parent, false);
                break;
            }
            case 2: {
                itemView = LayoutInflater.from(context).inflate(LAYOUT_VIDEO, parent, false);
                break;
            }
            default: {
                // unknown view types fall back to the video layout
                itemView = LayoutInflater.from(context).inflate(LAYOUT_VIDEO, parent, false);
                break;
            }
        }

        return new VideoGridViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final VideoGridViewHolder holder, final int position) {

        switch (holder.viewType) {
            case 0:
            case 1: {
                final VideoGroup group = (VideoGroup) items.get(position);
                holder.titleView.setText(group.getTitle());
                holder.expandIcon.setImageResource(
                        group.expanded ? R.mipmap.ic_list_expand_up : R.mipmap.ic_list_expand_down);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The group-click listener is told first, then the expand listener is
                        // asked to flip the state to the negation of the current one. That
                        // listener rebuilds the rows; this code does not.
                        videoListener.onGroupClick(group);
                        groupListener.onExpandChanged(group, !group.expanded);
                    }
                });
                // A header shows the play icon only when it is the selected video's group and is
                // collapsed, so the selection stays visible once its video rows are hidden.
                if (group.getTitle().equals(selectedGroupName) && !isGroupExpanded(position)) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.playIcon.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                final CardvrVideo video = (CardvrVideo) items.get(position);
                // The first four characters of the time string become hours and minutes, so the
                // string needs at least four characters. Example: "142305" shows as "14:23".
                String text = video.getTime().substring(0, 2) + ":" + video.getTime().substring(2, 4);
                if (video.getName().equals(selectedVideoName)) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.playIcon.setVisibility(View.GONE);
                }
                holder.titleView.setText(text);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection changes before the visible rows are rebound, so the old
                        // and new play icons update together. Only on-screen rows are redrawn;
                        // off-screen rows pick up the change when they are bound later.
                        selectedVideoName = video.getName();
                        int first = gridLayoutManager.findFirstVisibleItemPosition();
                        notifyItemRangeChanged(first, gridLayoutManager.getChildCount());
                        videoListener.onVideoClick(video);
                    }
                });
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The first row is always a header in the list the presenter builds. Giving it its own
        // type 0 lets its holder hide the top padding.
        if (position == 0) {
            return 0;
        }
        return isGroupItem(position) ? 1 : 2;
    }

    /**
     * Finds the child views once per holder. Header holders also find the expand icon and top
     * padding; video holders leave those null.
     */
    protected static class VideoGridViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        ImageView expandIcon;
        TextView titleView;
        ImageView playIcon;
        View topPadding;

        public VideoGridViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            switch (viewType) {
                case 2: {
                    titleView = (TextView) itemView.findViewById(R.id.title);
                    playIcon = (ImageView) itemView.findViewById(R.id.play);
                    break;
                }
                case 0:
                case 1:
                default: {
                    titleView = (TextView) itemView.findViewById(R.id.title);
                    playIcon = (ImageView) itemView.findViewById(R.id.play);
                    expandIcon = (ImageView) itemView.findViewById(R.id.expand);
                    topPadding = itemView.findViewById(R.id.top_padding);
                    // Only the first header drops its top padding, so the list starts flush at the
                    // top.
                    if (viewType == 0) {
                        topPadding.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }

    }
}
