/*
 * Feeds a RecyclerView with the current user's own posts, grouped under date labels. setFeeds
 * flattens the feeds into one items list: a head row, an empty-state row while there is nothing
 * else, then a label row each time the formatted date changes, followed by that date's post rows;
 * loading more appends pages and continues the last date group. Each post row links to its label,
 * and the label counts its rows, so removeFeed can drop the label together with its last post.
 * View holders bind rows by view type, fetch video or photo details through request services, and
 * compare a view tag holding the feed id so late replies for a recycled row are ignored. Clicks
 * open the post's detail screen or, on the empty row, the publish picker.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.model.DBAccountUserInfo;
import com.mibetro.midrive.app.model.Feed;
import com.mibetro.midrive.app.model.FeedPic;
import com.mibetro.midrive.app.model.FeedVideo;
import com.mibetro.midrive.app.api.feed.UserPicListService;
import com.mibetro.midrive.app.api.feed.UserVideoService;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZonePhotoActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZonePublishDialogActivity;
import com.mibetro.midrive.app.ui.activity.gallery.MyZoneVideoActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.view.FeatureTipsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我的话题 adapter
 */
public class MyZoneFeedAdapter extends LoadMoreAdapter {

    /**
     * View types returned by getDataItemViewType and mapped to layouts in createItemViewHolder.
     */
    public static final int TYPE_EMPTY = 1;
    public static final int TYPE_HEAD = 2;
    public static final int TYPE_LABEL = 3;
    public static final int TYPE_PIC1 = 4;
    public static final int TYPE_PIC2 = 5;

    private MyZoneActivity activity;
    private AccountCache accountManager;
    private SimpleDateFormat dateFormat;
    private ImageDisplayer imageLoader;

    /**
     * Flat row list; after a refresh or resetItems, index 0 is the head row and index 1 is either
     * the empty row or the first label.
     */
    private List<ListItem> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public MyZoneFeedAdapter(MyZoneActivity activity) {
        this.activity = activity;
        // The pattern comes from a string resource, and its formatted output is the grouping key:
        // feeds whose dates format the same share one label.
        dateFormat = new SimpleDateFormat(this.activity.getString(R.string.my_zone_lable_format));
        imageLoader = ServiceProvider.getImageDisplayer(activity);
        accountManager = AccountCache.getInstance(this.activity);
    }

    @Override
    public int getDataItemCount() {
        return items.size();
    }

    @Override
    public int getDataItemViewType(int position) {
        return items.get(position).viewType;
    }

    public MyZoneViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LABEL) {
            return new MyZoneViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_lable_my_zone, parent, false));
        } else if (viewType == TYPE_HEAD) {
            return new MyZoneViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_head_my_zone, parent, false));
        } else if (viewType == TYPE_PIC1) {
            return new MyZoneViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_1pic_my_zone, parent, false));
        } else if (viewType == TYPE_PIC2) {
            return new MyZoneViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_2pic_my_zone, parent, false));
        } else if (viewType == TYPE_EMPTY) {
            return new MyZoneViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_empty_my_zone, parent, false));
        }
        // Any other view type yields no holder.
        return null;
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder vh, int position) {
        ((MyZoneViewHolder) vh).bind(items.get(position), position);
    }

    /**
     * 列表数据设置
     *
     * @param data （下一页数据/刷新数据）
     * @param more （是否加载下一页）
     */
    public void setFeeds(List<Feed> data, boolean more) {
        //时间分组
        DateItem lastDateItem = null;
        if (more) {
            // Appending continues the group of the last row, which is assumed to be a post row;
            // with only the head and empty rows present, the page starts a new label.
            if (items.size() > 2) {
                lastDateItem = ((FeedItem) items.get(items.size() - 1)).dateItem;
            }
        } else {
            // A refresh rebuilds the head row and the empty placeholder before adding the new
            // page.
            items.clear();
            items.add(new ListItem(TYPE_HEAD));
            items.add(new ListItem(TYPE_EMPTY));
        }
        if (data != null) {
            DateItem item = null;
            for (Feed feed : data) {
                // A DateItem is built for every feed but added only when its label differs from
                // the current group; two feeds whose dates format the same end up under one label,
                // and the second DateItem is discarded.
                item = new DateItem(new Date(feed.getCreateTime()));
                String newLabel = item.getLabel();
                String lastLabel = lastDateItem == null ? null : lastDateItem.getLabel();
                if (lastDateItem == null || !newLabel.equals(lastLabel)) {
                    lastDateItem = item;
                    items.add(item);
                }
                // The FeedItem constructor registers the row with its label, which keeps the
                // label's row count right.
                FeedItem feedItem = new FeedItem(lastDateItem, feed);
                items.add(feedItem);
            }
        }
        // After a refresh, the empty row at index 1 is dropped once any label or post row was
        // added; only a refresh calls notifyDataSetChanged in this method.
        if (!more) {
            if (items.size() > 2)
                items.remove(1);
            notifyDataSetChanged();
        }
    }

    /**
     * 单独刷新列表
     */
    public void resetItems() {
        // Leaves only the head and empty rows, the same state as a refresh with no feeds.
        items.clear();
        items.add(new ListItem(TYPE_HEAD));
        items.add(new ListItem(TYPE_EMPTY));
        notifyDataSetChanged();
    }

    /**
     * 移除item
     *
     * @param feedId （移除item的ID）
     * @param refresh (刷新数据)
     */
    public void removeFeed(String feedId, ThrowingAction refresh) {
        // Linear search for the first post row with this id; when none matches, feedItem stays
        // null and nothing changes, and on a match indexItem holds that row's index.
        FeedItem feedItem = null;
        int indexLable = -1;
        int indexItem = -1;
        for (ListItem item : items) {
            ++indexItem;
            if (item.viewType == TYPE_PIC1 || item.viewType == TYPE_PIC2) {
                feedItem = (FeedItem) item;
                if (TextUtils.equals(feedId, feedItem.feed.getId())) {
                    break;
                } else {
                    feedItem = null;
                }
            }
        }
        if (feedItem != null) {
            items.remove(feedItem);

            if (feedItem.dateItem != null) {
                // When this post was the only one under its label, the label goes too, assumed to
                // sit just above it: in [head, label, post] the post at 2 and the label at 1 are
                // removed.
                if (feedItem.dateItem.getItemCount() == 1) {
                    indexLable = indexItem - 1;
                    items.remove(feedItem.dateItem);
                } else {
                    // Otherwise the label stays and just stops counting this row.
                    feedItem.dateItem.removeItem(feedItem);
                }
            }
            // When only the head row is left, the empty row is added back and the refresh action
            // runs; its exceptions are only printed.
            if (items.size() == 1) {
                items.add(new ListItem(TYPE_EMPTY));
                try {
                    refresh.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The label removal is notified first, and the post's index then drops by one: label 1
            // and post 2 notify index 1 twice.
            if (indexLable > 0) {
                notifyItemRemoved(indexLable);
                indexItem--;
            }
            notifyItemRemoved(indexItem);
        }
    }

    /**
     * 话题item
     */
    private class FeedItem extends ListItem {

        public Feed feed;
        public DateItem dateItem;

        /**
         * Posts with no picture list take the single-cover layout, which shows a video; a JSON
         * array of two or more ids takes the two-picture layout, and a one-element array takes the
         * single-cover layout.
         */
        public FeedItem(DateItem dateItem, Feed feed) {
            if (feed.getPicIdList() == null) {
                this.viewType = TYPE_PIC1;
            } else {
                List<String> pics = JSON.parseArray(feed.getPicIdList(), String.class);
                if (pics != null && pics.size() >= 2) {
                    this.viewType = TYPE_PIC2;
                } else {
                    this.viewType = TYPE_PIC1;
                }
            }
            this.feed = feed;
            this.dateItem = dateItem;
            // Registering here requires a non-null label.
            this.dateItem.addItem(this);
        }
    }

    /**
     * 日期标签item
     */
    private class DateItem extends ListItem {

        /**
         * Rows grouped under this label, used only for the count that removeFeed checks.
         */
        public List<FeedItem> items = new ArrayList<>();
        public Date date;

        public DateItem(Date date) {
            super(TYPE_LABEL);
            this.date = date;
        }

        public String getLabel() {
            // A null date shows a fixed placeholder instead of a formatted label.
            return date != null ? dateFormat.format(date) : "----";
        }

        public void addItem(FeedItem item) {
            this.items.add(item);
        }

        public void removeItem(FeedItem item) {
            this.items.remove(item);
        }

        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Head and empty rows are plain ListItems that carry only their view type.
     */
    private class ListItem {
        public int viewType;


        public ListItem() {
        }

        public ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * 我的话题 ViewHolder
     */
    private class MyZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView labelView;
        private TextView timeView;
        private TextView poiView;
        private ImageView coverImage;
        private ImageView markView;
        private ImageView pic2First;
        private ImageView pic2Second;
        private TextView commentView;
        private ImageView avatarView;
        private ImageView knockoutView;  //发布终点站
        private TextView publishTipView;  //发布终点站tip
        private FeatureTipsDialog progressView;
        /**
         * Request services from the latest bind; each bind replaces them.
         */
        UserVideoService videoLoader;
        UserPicListService picLoader;

        public MyZoneViewHolder(View itemView) {
            super(itemView);
            // Each layout holds only some of these ids, so views absent from this row's layout
            // stay null and are touched only by the bind path for layouts that contain them.
            labelView = (TextView) itemView.findViewById(R.id.lable);
            timeView = (TextView) itemView.findViewById(R.id.time);
            poiView = (TextView) itemView.findViewById(R.id.poi);
            coverImage = (ImageView) itemView.findViewById(R.id.p1_img1);
            markView = (ImageView) itemView.findViewById(R.id.p1_mark1);
            pic2First = (ImageView) itemView.findViewById(R.id.p2_img1);
            pic2Second = (ImageView) itemView.findViewById(R.id.p2_img2);
            commentView = (TextView) itemView.findViewById(R.id.comment);
            avatarView = (ImageView) itemView.findViewById(R.id.icon);
            knockoutView = (ImageView) itemView.findViewById(R.id.publish_knockout);
            publishTipView = (TextView) itemView.findViewById(R.id.my_zone_publish_tip);

            // The whole row is clickable; onClick decides what to do from the row's view type.
            itemView.setOnClickListener(this);

        }

        public void bind(ListItem item, int position) {
            if (item.viewType == TYPE_PIC1) {
                // The tag holds the feed id last rendered into this view, so rebinding the same
                // feed returns early and skips another request.
                String oldId = (String) itemView.getTag(R.integer.feed_item_id);
                if (oldId != null && oldId.equals(((FeedItem) item).feed.getId())) {
                    return; //已渲染过
                }
                FeedItem feedItem = (FeedItem) item;
                //话题封面视频
                if (feedItem.feed.getPicIdList() != null) {
                    bindPhoto(feedItem.feed, position);
                } else {
                    bindVideo(feedItem.feed, position);
                }
            } else if (item.viewType == TYPE_PIC2) {
                String oldId = (String) itemView.getTag(R.integer.feed_item_id);
                if (oldId != null && oldId.equals(((FeedItem) item).feed.getId())) {
                    return; //已渲染过
                }
                //话题封面图片
                bindTwoPhotos(((FeedItem) item).feed, position);
            } else if (item.viewType == TYPE_LABEL) {
                //日期分组
                labelView.setText(((DateItem) item).getLabel());
            } else if (item.viewType == TYPE_HEAD) {
                //人物头像
                DBAccountUserInfo current = accountManager.getAccountUserInfo();
                if (current != null && !TextUtils.isEmpty(current.getFaceImageUrl())) {
                    imageLoader.displayThumbnailRefresh(current.getFaceImageUrl(), avatarView, false);
                }
            } else if (item.viewType == TYPE_EMPTY) {
                //页面无数据提示
                publishTipView.setVisibility(items.size() > 2 ? View.GONE : View.VISIBLE);
            }
        }

        private void bindVideo(Feed feed, int position) {
            // The tag is set before the request is sent so the reply can be checked against it.
            itemView.setTag(R.integer.feed_item_id, feed.getId());
            timeView.setText(AppUtils.formatZoneDate(new Date(feed.getCreateTime()), null, activity));
            markView.setVisibility(View.VISIBLE);
            poiView.setText("");
            coverImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_video_img));
            if (!TextUtils.isEmpty(feed.getText())) {
                commentView.setVisibility(View.VISIBLE);
                commentView.setText(feed.getText());
            } else {
                commentView.setText("");
                commentView.setVisibility(View.GONE);
            }
            final String feedId = feed.getId();
            ResultCallback<FeedVideo> callback = new ResultCallback<FeedVideo>() {
                @Override
                public void onSuccess(FeedVideo feedVideo) {
                    // A reply for a feed this view no longer shows is ignored.
                    if (!TextUtils.equals(feedId, (String) itemView.getTag(R.integer.feed_item_id))) {
                        return;
                    }
                    // The loading flag, place text and cover change only when a cover URL arrives;
                    // otherwise the default image stays.
                    if (feedVideo != null && feedVideo.getCoverUrl() != null) {
                        videoLoader.setLoading(false);
                        poiView.setText(TextUtils.isEmpty(feedVideo.getPoi()) ? "" : feedVideo.getPoi());
                        imageLoader.displayImage(feedVideo.getCoverUrl(), coverImage);
                    }
                }

                @Override
                public void onError(int code, String msg) {

                }
            };
            videoLoader = new UserVideoService(activity, callback);
            videoLoader.requestUserVideoPublic(feed.getVideoId());
        }

        private void bindPhoto(final Feed feed, int position) {
            itemView.setTag(R.integer.feed_item_id, feed.getId());
            timeView.setText(AppUtils.formatZoneDate(new Date(feed.getCreateTime()), null, activity));
            poiView.setText("");
            // The picture ids are parsed from the JSON text and sent in one request.
            final List<String> pics = JSON.parseArray(feed.getPicIdList(), String.class);
            coverImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_video_img));
            markView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(feed.getText())) {
                commentView.setVisibility(View.VISIBLE);
                commentView.setText(feed.getText());
            } else {
                commentView.setText("");
                commentView.setVisibility(View.GONE);
            }
            ResultCallback<List<FeedPic>> callback = new ResultCallback<List<FeedPic>>() {
                @Override
                public void onSuccess(List<FeedPic> feedPics) {
                    if (!TextUtils.equals(feed.getId(), (String) itemView.getTag(R.integer.feed_item_id))) {
                        return;
                    }
                    // Only a reply with exactly one picture is shown, using the compressed URL and
                    // falling back to the original one when it is empty.
                    if (feedPics != null && feedPics.size() == 1) {
                        poiView.setText(TextUtils.isEmpty(feedPics.get(0).getPoi()) ? "" : feedPics.get(0).getPoi());
                        if (TextUtils.isEmpty(feedPics.get(0).getCompressUrl()))
                            imageLoader.displayImage(feedPics.get(0).getOriginUrl(), coverImage);
                        else
                            imageLoader.displayImage(feedPics.get(0).getCompressUrl(), coverImage);
                    }
                }

                @Override
                public void onError(int code, String msg) {

                }
            };
            picLoader = new UserPicListService(activity, callback);
            picLoader.requestUserPicsPublic(pics);
        }

        private void bindTwoPhotos(Feed feed, int position) {
            itemView.setTag(R.integer.feed_item_id, feed.getId());
            timeView.setText(AppUtils.formatZoneDate(new Date(feed.getCreateTime()), null, activity));
            poiView.setText("");
            // The first two pictures of the reply fill the two image views; both start with the
            // default image.
            final List<String> pics = JSON.parseArray(feed.getPicIdList(), String.class);
            pic2First.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_video_img));
            pic2Second.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_video_img));
            ResultCallback<List<FeedPic>> callback = new ResultCallback<List<FeedPic>>() {
                @Override
                public void onSuccess(List<FeedPic> feedPics) {
                    if (!TextUtils.equals(feed.getId(), (String) itemView.getTag(R.integer.feed_item_id))) {
                        return;
                    }
                    // Needs at least two pictures; the place text comes from the first.
                    if (feedPics != null && feedPics.size() >= 2) {
                        poiView.setText(TextUtils.isEmpty(feedPics.get(0).getPoi()) ? "" : feedPics.get(0).getPoi());
                        if (TextUtils.isEmpty(feedPics.get(0).getCompressUrl()))
                            imageLoader.displayImage(feedPics.get(0).getOriginUrl(), pic2First);
                        else
                            imageLoader.displayImage(feedPics.get(0).getCompressUrl(), pic2First);
                        if (TextUtils.isEmpty(feedPics.get(1).getCompressUrl()))
                            imageLoader.displayImage(feedPics.get(1).getOriginUrl(), pic2Second);
                        else
                            imageLoader.displayImage(feedPics.get(1).getCompressUrl(), pic2Second);
                    }
                }

                @Override
                public void onError(int code, String msg) {

                }
            };
            picLoader = new UserPicListService(activity, callback);
            picLoader.requestUserPicsPublic(pics);

        }

        @Override
        public void onClick(View v) {
            //连续点击处理
            if (ClickThrottle.isRapidClick()) {
                return;
            }
            if (items.get(getAdapterPosition()).viewType == TYPE_PIC1 ||
                    items.get(getAdapterPosition()).viewType == TYPE_PIC2) {
                Intent intent = null;
                FeedItem item = (FeedItem) items.get(getAdapterPosition());
                // A post with a video id opens the video screen, otherwise one with a picture list
                // opens the photo screen; the feed goes along as JSON and the result returns to
                // the activity with request code 1.
                if (item.feed.getVideoId() != null) {
                    intent = new Intent(activity, MyZoneVideoActivity.class);
                    intent.putExtra("feed", JSON.toJSONString(item.feed));
                } else if (item.feed.getPicIdList() != null) {
                    intent = new Intent(activity, MyZonePhotoActivity.class);
                    intent.putExtra("feed", JSON.toJSONString(item.feed));
                }
                activity.startActivityForResult(intent, 1);
            } else if (items.get(getAdapterPosition()).viewType == TYPE_EMPTY) {
                // The empty row opens the publish dialog in photo-picking mode with a limit of 9
                // pictures.
                Intent intent = new Intent(activity, MyZonePublishDialogActivity.class);
                intent.putExtra("myzone_pickPhoto", true);
                intent.putExtra("pickPhotoLimit", 9);
                activity.startActivity(intent);
            }

        }

    }

}
