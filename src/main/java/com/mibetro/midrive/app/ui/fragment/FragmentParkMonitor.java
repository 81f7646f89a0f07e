/*
 * Shows parking-monitor videos in a RecyclerView, fetched through MonitorVideoListRequest in pages
 * where fewer than ten entries marks the last page. The first resume runs a full load and
 * pull-to-refresh replaces the list. Load-more asks for entries after lastStartTime, the start
 * time of the newest page's last entry, and isLastPage records whether paging has ended. Rows
 * swipe open to a delete action that calls DeleteMonitorVideoRequest after confirmation, and
 * tapping a row opens the detail screen. The adapter and view holders read the shared videos field
 * directly rather than keeping their own copy.
 */
package com.mibetro.midrive.app.ui.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.DeleteMonitorVideoRequest;
import com.mibetro.midrive.app.account.MonitorVideoListRequest;
import com.mibetro.midrive.app.model.ParkMonitorVideo;
import com.mibetro.midrive.app.ui.activity.ParkMonitorActivity;
import com.mibetro.midrive.app.ui.activity.ParkMonitorDetailActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.view.SwipeLayout;
import com.mibetro.midrive.base.ui.view.SwipeTouchHandler;
import com.mibetro.midrive.base.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentParkMonitor extends RecyclerFragment {

    /**
     * Assumes the host is a ParkMonitorActivity: the cast in onCreate throws ClassCastException
     * otherwise.
     */
    private ParkMonitorActivity activity;
    /**
     * Backing list for the adapter: load and refresh replace it with the response list itself,
     * while load-more appends to it.
     */
    private List<ParkMonitorVideo> videos = new ArrayList<>();
    private VideoAdapter adapter;
    /**
     * Every bound row attaches its SwipeLayout here, so the fragment can close or forget an opened
     * row without holding the row.
     */
    private SwipeTouchHandler swipeManager;
    /**
     * Stays true only until the first onResume, which consumes it.
     */
    private boolean firstLoad = true;

    /**
     * Formats a video's startTime, taken as epoch milliseconds, in a 24-hour pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 当前List中最后一条视频的startTime
    private long lastStartTime;
    /**
     * Set when a page comes back with fewer than ten entries or empty, or when load-more fails;
     * deleteVideo checks it before showing the empty state.
     */
    private boolean isLastPage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ParkMonitorActivity) getActivity();
        adapter = new VideoAdapter();
        swipeManager = new SwipeTouchHandler();
        activity.runWhenResumed(swipeManager);
        // The decoration is built here because its spacing field reads resources from the attached
        // activity.
        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemDecoration(new ItemSpacingDecoration());
        setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 当前页面可见时，关闭已经打开的item view
        swipeManager.closeOpenLayout();
        // Only the first resume fetches; later resumes just rebind, so coming back from the detail
        // screen does not reload.
        if (firstLoad) {
            firstLoad = false;
            /* 第一次刷新强制加载 */
            loadVideos();
        } else {
            // Rebinding also reattaches each visible row's SwipeLayout to swipeManager.
            adapter.notifyDataSetChanged();
        }
    }

    private void loadVideos() {
        // Load-more stays off until the response shows whether another page exists.
        showCircleProgress();
        setLoadMoreEnabled(false);
        new MonitorVideoListRequest(activity, new ResultCallback<List<ParkMonitorVideo>>() {
                @Override
                public void onSuccess(List<ParkMonitorVideo> response) {
                    hideCircleProgress();
                    // Clears the old list object; the reference is then swapped for the response
                    // below.
                    if (videos.size() > 0) {
                        videos.clear();
                    }
                    if (response != null && response.size() > 0) {
                        // Page-size rule: 7 results set isLastPage and disable load-more, while
                        // exactly 10 keep it enabled and store the tenth entry's startTime as the
                        // cursor.
                        if (response.size() < 10) {
                            setLoadMoreEnabled(false);
                            isLastPage = true;
                        } else {
                            setLoadMoreEnabled(true);
                            isLastPage = false;
                            lastStartTime = response.get(response.size() - 1).getStartTime();
                        }
                        setVisibility(View.VISIBLE);
                        videos = response;
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty or null response hides the list and shows the empty
                        // illustration.
                        setVisibility(View.GONE);
                        setLoadMoreEnabled(false);
                        showEmptyState();
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // Failure replaces the list with a full-screen error rather than a toast.
                    hideCircleProgress();
                    setRefreshing(false);
                    setLoadMoreEnabled(false);
                    showFullScreenError(0);
                }
            }).requestVideoList();
    }

    @Override
    public void onRefreshStarted() {
        setLoadMoreEnabled(false);
        new MonitorVideoListRequest(getActivity(), new ResultCallback<List<ParkMonitorVideo>>() {
                    @Override
                    public void onSuccess(List<ParkMonitorVideo> response) {
                        hideCircleProgress();
                        hideFullScreenError();
                        setVisibility(View.VISIBLE);
                        setRefreshing(false);
                        if (videos.size() > 0) {
                            videos.clear();
                        }
                        if (response != null && response.size() > 0) {
                            if (response.size() < 10) {
                                setLoadMoreEnabled(false);
                                isLastPage = true;
                            } else {
                                setLoadMoreEnabled(true);
                                isLastPage = false;
                                lastStartTime = response.get(response.size() - 1).getStartTime();
                            }
                            videos = response;
                            adapter.notifyDataSetChanged();
                        } else {
                            setLoadMoreEnabled(false);
                            // An empty refresh also ends paging, so a later delete cannot trigger
                            // load-more.
                            isLastPage = true;
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        hideCircleProgress();
                        setLoadMoreEnabled(false);
                        setRefreshing(false);
                        showErrorState();
                    }
                }).requestVideoList();
    }

    @Override
    public void notifyLoadFinishedDelayed() {
        super.notifyLoadFinishedDelayed();
        new MonitorVideoListRequest(getActivity(), new ResultCallback<List<ParkMonitorVideo>>() {
                    @Override
                    public void onSuccess(List<ParkMonitorVideo> response) {
                        // Ends the loading footer before the response is inspected, whether or not
                        // it holds data.
                        notifyLoadFinished();
                        if (response != null && response.size() > 0) {
                            if (response.size() >= 10) {
                                setLoadMoreEnabled(true);
                                isLastPage = false;
                                lastStartTime = response.get(response.size() - 1).getStartTime();
                            } else {
                                setLoadMoreEnabled(false);
                                isLastPage = true;
                            }
                            setVisibility(View.VISIBLE);
                            // Appends to the existing list instead of replacing it, so earlier
                            // rows keep their positions.
                            videos.addAll(response);
                        } else {
                            setLoadMoreEnabled(false);
                            isLastPage = true;
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        // A failed page ends paging: load-more is disabled and isLastPage is set
                        // until a refresh or reload resets them.
                        notifyLoadError(msg);
                        setLoadMoreEnabled(false);
                        isLastPage = true;
                        activity.showToast(msg);
                    }
                }).requestVideoListAfter(lastStartTime);
    }

    private void showEmptyState() {
        setVisibility(View.GONE);
        // Shows the empty illustration and message in place of the hidden list.
        showFullScreenError(
            ContextCompat.getDrawable(activity, R.mipmap.ic_prak_monitor_empty),
            getString(R.string.prak_monitor_empty)
        );
    }

    private void showErrorState() {
        setVisibility(View.GONE);
        showFullScreenError(0);
    }

    /**
     * position is the adapter position when the user confirmed; the video id is read from it as
     * the request is built, before any callback runs.
     */
    private void deleteVideo(final int position) {
        showCircleProgress();
        new DeleteMonitorVideoRequest(getContext(), new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    hideCircleProgress();
                    // A false response only hides the progress, with no toast and no change to the
                    // list.
                    if (response) {
                        activity.showToast(getString(R.string.delete_success));
                        videos.remove(position);
                        adapter.notifyItemRemoved(position);
                        // The removed row was the swiped-open one, so swipeManager drops its
                        // reference instead of closing it.
                        swipeManager.clearOpenLayout();
                        // With more pages possibly on the server (isLastPage false), an emptied
                        // list does not switch to the empty state.
                        if (videos.size() == 0 && isLastPage) {
                            showEmptyState();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    hideCircleProgress();
                    activity.showToast(getString(R.string.delete_fail));
                }
            }).requestDeleteVideo(videos.get(position).getVideoId());
    }

    /**
     * Every item comes from the fragment's videos field; the LoadMoreAdapter base supplies
     * whatever else it adds, such as the load-more row.
     */
    public class VideoAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prakmonitor, parent, false);
            return new VideoViewHolder(view, viewType);
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((VideoViewHolder) holder).bind(position);
        }

        @Override
        public int getDataItemCount() {
            return videos.size();
        }

        @Override
        public int getDataItemViewType(int position) {
            // All data rows use a single view type, 1, and share the item_prakmonitor layout.
            return 1;
        }

    }

    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeLayout swipeLayout;
        private TextView actionView;
        private View contentView;
        private View dividerView;
        private TextView titleView;
        private TextView dateView;
        private ImageView markView;

        /**
         * Item for the last bind call; onClick uses getAdapterPosition instead.
         */
        private ParkMonitorVideo video;

        public VideoViewHolder(View itemView, int viewType) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            actionView = (TextView) itemView.findViewById(R.id.action);
            contentView = itemView.findViewById(R.id.content);
            dividerView = itemView.findViewById(R.id.divider);
            titleView = (TextView) itemView.findViewById(R.id.title);
            dateView = (TextView) itemView.findViewById(R.id.date);
            markView = (ImageView) itemView.findViewById(R.id.mark);
        }

        public void bind(int position) {
            video = videos.get(position);
            // Reattaching on every bind keeps swipeManager pointed at the layouts shown now, since
            // holders are recycled.
            swipeManager.attachSwipeLayout(swipeLayout);
            // eventStatus 1 shows the suspect title, 2 the normal title, and null or any other
            // value the abnormal title.
            if (video.getEventStatus() != null && video.getEventStatus() == 1) {
                titleView.setText(getString(R.string.park_monitor_event_suspect));
            } else if (video.getEventStatus() != null && video.getEventStatus() == 2) {
                titleView.setText(getString(R.string.park_monitor_event_normal));
            } else {
                titleView.setText(getString(R.string.park_monitor_event_abnormal));
            }
            dateView.setText(dateFormat.format(new Date(video.getStartTime())));
            // The first row has no divider, since nothing sits above it.
            dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            // A non-empty videoUrl wins: a status-3 video with a URL shows the normal icon, and
            // only a status-3 video without one shows the disabled icon.
            if (!TextUtils.isEmpty(video.getVideoUrl())) {
                markView.setVisibility(View.VISIBLE);
                markView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_prak_monitor));
            } else if (video.getEventStatus() != null && video.getEventStatus() == 3) {
                markView.setVisibility(View.VISIBLE);
                markView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_prak_monitor_disable));
            } else {
                markView.setVisibility(View.GONE);
            }

            // Both views share this holder as listener, and onClick tells them apart by view id.
            actionView.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.action) {
                MessageDialog messageDialog = new MessageDialog(getContext());
                messageDialog.setMessage(getString(R.string.park_monitor_delete_confirm));
                messageDialog.setLeftButton(getString(R.string.cancel), null);
                messageDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Position is read when Confirm is tapped, not when the dialog opened.
                            deleteVideo(getAdapterPosition());
                        }
                    });
                messageDialog.show();
            } else if (v.getId() == R.id.content) {
                Intent intent = new Intent(getContext(), ParkMonitorDetailActivity.class);
                // Passes the whole video to the detail screen as a JSON string under the
                // "park_monitor" key.
                intent.putExtra("park_monitor", JSON.toJSONString(videos.get(getAdapterPosition())));
                startActivity(intent);
            }
        }
    }

    /**
     * Adds 10dp of space above the first row only.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing = (int) CommonUtils.dp2px(getActivity().getResources(), 10.0F);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The row at position 0 gets the top offset and all others get none, so later rows sit
            // flush and only their dividers separate them.
            outRect.top = parent.getChildPosition(view) == 0 ? spacing : 0;
        }
    }
}
