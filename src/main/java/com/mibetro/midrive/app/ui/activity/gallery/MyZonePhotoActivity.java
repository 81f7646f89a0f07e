/*
 * Shows the detail page of one published photo feed. The feed arrives as JSON, from saved state or
 * the launch intent, and its picture id list starts three parallel requests: the pictures, the
 * author's info and the first page of replies. The picture and author callbacks each call
 * refreshView. refreshView binds the header, picture grid, location and comment list only once
 * both have arrived, and otherwise shows an error or empty view. Replies page by the create time
 * of the last loaded one, and sharing loads the first picture, compresses it on a background
 * thread and hands it to the social manager.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.Feed;
import com.mibetro.midrive.app.model.FeedComment;
import com.mibetro.midrive.app.model.FeedPic;
import com.mibetro.midrive.app.model.FeedUserInfo;
import com.mibetro.midrive.app.api.feed.FeedDeleteService;
import com.mibetro.midrive.app.api.feed.FeedReplyListService;
import com.mibetro.midrive.app.api.feed.FeedReplyService;
import com.mibetro.midrive.app.api.feed.UserInfoService;
import com.mibetro.midrive.app.api.feed.UserPicListService;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.adapter.CommentAdapter;
import com.mibetro.midrive.app.ui.view.ActionSheet;
import com.mibetro.midrive.app.ui.view.FeedCommentRecyclerview;
import com.mibetro.midrive.app.ui.view.ForwardMenu;
import com.mibetro.midrive.app.ui.view.MyZoneCommentLayout;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.callback.StateCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.widget.CircleImageView;
import com.mibetro.midrive.base.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyZonePhotoActivity extends BaseActivity {

    /**
     * Same key as the "feed" literal that onCreate reads and onSaveInstanceState writes.
     */
    public static final String EXTRA_FEED = "feed";
    /**
     * Threshold in KB for the share thumbnail. Bitmaps at or above it get a JPEG quality scaled
     * down by the ratio.
     */
    private static final float ONE_PIC_IMG_MAX_SIZE = 32.0F;
    private View contentView;
    private CircleImageView avatarView;
    private TextView nameView;
    private TextView deviceView;
    private TextView timeView;
    private TextView textView;
    private RecyclerView picView;
    private TextView locationView;
    private TextView forwardView;
    private FeedCommentRecyclerview commentList;
    /**
     * Parsed from the feed's picIdList JSON string; loadData starts its requests only when this
     * holds at least one id.
     */
    private List<String> picIdList;
    /**
     * Kept as the raw JSON so onSaveInstanceState can store it back unchanged and onCreate can
     * parse it again.
     */
    private String feedJson;
    private Feed feed;
    /**
     * Starts empty so refreshView's size checks work before the picture request returns; the
     * request's result list replaces it.
     */
    private List<FeedPic> pics = new ArrayList<>();
    /**
     * Shared with the CommentAdapter built in refreshView, so replies added here show up once the
     * adapter is notified.
     */
    private List<FeedComment> comments = new ArrayList<>();
    private ImageDisplayer imageLoader;
    private ISnsManager snsManager;
    private LinearLayoutManager linearLayoutManager;
    private CommentAdapter commentAdapter;
    /**
     * Paging cursor: the create time of the last loaded reply, sent with the next page request;
     * null asks for the first page.
     */
    private Long lastCommentTime;
    private MyZoneCommentLayout commentLayout;
    /**
     * Both failing callbacks call refreshView, so this keeps the network error view from being
     * shown twice.
     */
    private boolean emptyShown;
    private FeedUserInfo userInfo;
    /**
     * Kept as a field because LinearSpacingDecoration reads its span lookup.
     */
    private GridLayoutManager twoColumnLayoutManager;
    /**
     * Kept as a field because GridSpacingDecoration reads its span lookup.
     */
    private GridLayoutManager threeColumnLayoutManager;
    /**
     * Set by a failed picture or author request; refreshView then shows the network error view
     * instead of content.
     */
    private boolean loadFailed;
    /**
     * Remembers a reply failure that arrives before the adapter exists, so refreshView can show
     * the error when it builds the adapter.
     */
    private boolean commentLoadFailed;
    DisplayMetrics displayMetrics;

    /**
     * On success, returns RESULT_OK with the "feedId" extra so the launching screen can drop that
     * feed, then closes; on failure it only shows a toast and stays open.
     */
    private void deleteFeed() {
        showLoading();
        new FeedDeleteService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                setResult(RESULT_OK, new Intent().putExtra("feedId", feed.getId()));
                showToast(getString(R.string.delete_success));
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(getString(R.string.delete_fail));
            }
        }).deleteFeed(feed.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read first so a recreated activity parses the same feed it showed before.
        if (savedInstanceState != null) {
            feedJson = savedInstanceState.getString("feed");
        } else {
            feedJson = getIntent().getStringExtra("feed");
        }

        feed = JSON.parseObject(feedJson, Feed.class);
        // With no picture ids, onCreate stops before setContentView, so no views are inflated and
        // no requests start.
        if (TextUtils.isEmpty(feed.getPicIdList())) {
            return;
        }
        picIdList = JSON.parseArray(feed.getPicIdList(), String.class);

        setTitle(getString(R.string.my_zone_detail_pic));
        setContentView(R.layout.activity_my_zone_pic_detail);

        imageLoader = ServiceProvider.getImageDisplayer(this);
        snsManager = BaseApplication.fromContext(this).getSnsManager();
        // Read once here; PhotoAdapter uses its width for a lone picture.
        displayMetrics = getResources().getDisplayMetrics();

        initViews();
        loadData();
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops taps that come in quick succession, so one burst opens one menu.
            if (ClickThrottle.isRapidClick()) {
                return;
            }
            ActionSheet actionSheet = new ActionSheet(MyZonePhotoActivity.this);
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.my_zone_detail_copy_link));
            items.add(getString(R.string.delete));
            actionSheet.setTitle(getString(R.string.my_zone_detail_control));
            actionSheet.setItems(items, 1, false, R.color.feed_action_red, R.color.text_color_666);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onItemClick(int position) {
                    // Position 0 copies the web link and any other position deletes. The link is
                    // the configured h5feedpage with "?feedId=" and the id appended, so for id 42
                    // it ends in "?feedId=42".
                    if (position == 0) {
                        String feedUrl = AppConfigLoader.getInstance(MyZonePhotoActivity.this).getConfig().appParamList.h5feedpage +
                                "?feedId=" + feed.getId();
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, feedUrl);
                        cm.setPrimaryClip(clip);
                        showToast(getString(R.string.my_zone_copy_link_clip));
                    } else {
                        deleteFeed();
                    }
                }
            });
            actionSheet.show();
        }
    };

    private void initViews() {
        contentView = findViewById(R.id.content);
        avatarView = (CircleImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        deviceView = (TextView) findViewById(R.id.device);
        timeView = (TextView) findViewById(R.id.time);
        textView = (TextView) findViewById(R.id.comment);
        picView = (RecyclerView) findViewById(R.id.list);
        // Item animator off and fixed size: the picture list is set up in one pass in refreshView.
        picView.setItemAnimator(null);
        picView.setHasFixedSize(true);

        locationView = (TextView) findViewById(R.id.location);
        forwardView = (TextView) findViewById(R.id.forward);
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForwardMenu forwardMenu = new ForwardMenu(MyZonePhotoActivity.this);
                forwardMenu.setListener(new ForwardMenu.ForwardMenuListener() {
                    @Override
                    public void onSelect(int type) {
                        // The loading shown here is hidden by every exit path of share: early
                        // returns, the dialog buttons, the thumbnail callbacks and the share
                        // callbacks.
                        showLoading();
                        share(type);
                    }
                });
                forwardMenu.show();
            }
        });

        commentList = (FeedCommentRecyclerview) findViewById(R.id.comment_list);
        commentList.setItemAnimator(null);
        // Created here but attached to commentList only in refreshView.
        linearLayoutManager = new LinearLayoutManager(this);

        // Fetches the next page of replies after lastCommentTime and appends it through the
        // adapter.
        commentList.setOnLoadListener(new FeedCommentRecyclerview.OnLoadListener() {
            @Override
            public void onLoad() {
                new FeedReplyListService(MyZonePhotoActivity.this, new ResultCallback<List<FeedComment>>() {
                    @Override
                    public void onSuccess(List<FeedComment> result) {
                        if(result != null && result.size() > 0) {
                            lastCommentTime = result.get(result.size() - 1).getCreateTime();
                            // A page of fewer than 5 replies counts as the last one: 3 results
                            // turn paging off, while 5 leave it on.
                            commentList.setCanLoad(result.size() >= 5);
                            commentAdapter.addComments(result);
                        } else {
                            commentList.setCanLoad(false);
                        }
                        commentAdapter.loadFinished();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // Shows the error row only; canLoad and the cursor are left as they were.
                        commentAdapter.showError("");
                    }
                }).requestReplies(feed.getId(), lastCommentTime);
            }
        });

        // Found here but hidden and bound in refreshView.
        commentLayout = (MyZoneCommentLayout) findViewById(R.id.send_commment);
    }

    /**
     * Starts three independent requests. The picture and user info requests each call refreshView
     * when they finish; the replies fill the comment list. Requests run only when picIdList has at least one id.
     */
    private void loadData() {
        // Hidden again by refreshView, which runs on the first picture or author callback.
        showLoading();
        if (picIdList != null && picIdList.size() > 0) {
            new UserPicListService(this, new ResultCallback<List<FeedPic>>() {
                @Override
                public void onSuccess(List<FeedPic> result) {
                    MyZonePhotoActivity.this.pics = result;
                    refreshView();
                }

                @Override
                public void onError(int code, String msg) {
                    loadFailed = true;
                    refreshView();
                }
            }).requestUserPicsPublic(picIdList);

            new UserInfoService(this, new ResultCallback<FeedUserInfo>() {
                @Override
                public void onSuccess(FeedUserInfo result) {
                    MyZonePhotoActivity.this.userInfo = result;
                    refreshView();
                }

                @Override
                public void onError(int code, String msg) {
                    loadFailed = true;
                    refreshView();
                }
            }).requestUserInfoPublic(feed.getUserId());

            // A null time asks for the first page. This request does not call refreshView, so its
            // result can land before or after the adapter exists.
            new FeedReplyListService(this, new ResultCallback<List<FeedComment>>() {
                @Override
                public void onSuccess(List<FeedComment> result) {
                    // The first page goes into the shared list that refreshView binds; when the
                    // comment list is already shown, it is redrawn with paging here.
                    if (result != null && result.size() > 0) {
                        comments.addAll(result);
                        if (commentAdapter != null) {
                            // The cursor and paging switch are set only when the adapter is
                            // already built; otherwise refreshView derives them from comments.
                            lastCommentTime = result.get(result.size() - 1).getCreateTime();
                            commentList.setCanLoad(result.size() >= 5);
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // Kept for refreshView in case the adapter is not built yet.
                    commentLoadFailed = true;
                    if (commentAdapter != null) {
                        commentAdapter.showError("");
                        commentAdapter.notifyDataSetChanged();
                    }
                }
            }).requestReplies(feed.getId(), null);
        }
    }

    /**
     * Called by the picture and author callbacks, in either order. A failure takes priority. If
     * pictures arrive first (non-empty) while userInfo is still null, neither branch runs, and the
     * second callback binds everything. If an empty picture list arrives while userInfo is null,
     * the empty message is shown.
     */
    private void refreshView() {
        hideLoadingDialog();
        if (loadFailed) {
            if (!emptyShown) {
                showNetworkErrorView(0);
                emptyShown = true;
            }
            return;
        }

        if (pics.size() > 0 && userInfo != null) {
            setMoreButton(R.drawable.ic_home_more, moreClickListener);
            contentView.setVisibility(View.VISIBLE);

            nameView.setText(TextUtils.isEmpty(userInfo.getDisplayName()) ? "" : userInfo.getDisplayName());
            if (!TextUtils.isEmpty(userInfo.getUserAvatarUrl())) {
                imageLoader.displayThumbnail(userInfo.getUserAvatarUrl(), avatarView);
            }
            // The time comes from the feed itself, not from the picture or author results.
            timeView.setText(AppUtils.formatCommentTime(new Date(feed.getCreateTime()), null, this));
            deviceView.setVisibility(View.VISIBLE);
            deviceView.setText(getString(R.string.my_zone_detail_from_device, getString(R.string.my_zone_share_device)));
            textView.setVisibility(!TextUtils.isEmpty(feed.getText()) ? View.VISIBLE : View.GONE);
            textView.setText(TextUtils.isEmpty(feed.getText()) ? "" : feed.getText());
            picView.setVisibility(View.VISIBLE);
            // The layout follows the count: 1 picture uses a vertical list at screen width, 2 use
            // two columns, and 3 or more use three columns (so 4 pictures give rows of 3 and 1).
            if (pics.size() == 1) {
                picView.setLayoutManager(new LinearLayoutManager(this));
            } else if (pics.size() == 2) {
                twoColumnLayoutManager = new GridLayoutManager(this, 2);
                picView.setLayoutManager(twoColumnLayoutManager);
                picView.addItemDecoration(new LinearSpacingDecoration());
            } else {
                threeColumnLayoutManager = new GridLayoutManager(this, 3);
                picView.setLayoutManager(threeColumnLayoutManager);
                picView.addItemDecoration(new GridSpacingDecoration());
            }

            PhotoAdapter adapter = new PhotoAdapter(pics);
            picView.setAdapter(adapter);

            // The location shown is taken from the first picture only.
            if (!TextUtils.isEmpty(pics.get(0).getPoi())) {
                locationView.setVisibility(View.VISIBLE);
                locationView.setText(pics.get(0).getPoi());
            } else {
                locationView.setVisibility(View.GONE);
            }

            commentList.setLayoutManager(linearLayoutManager);
            // Uses the same 5-reply rule as paging; the cursor is set only when the first page was
            // full, because paging stays off otherwise.
            commentList.setCanLoad(comments.size() >= 5);
            if(comments.size() >= 5) {
                lastCommentTime = comments.get(comments.size() - 1).getCreateTime();
            }
            commentAdapter = new CommentAdapter(this, comments);
            commentAdapter.attachTo(commentList);
            commentAdapter.setDeleteListener(new CommentAdapter.CommentDeleteListener() {
                @Override
                public void onDelete(FeedComment comment) {
                }
            });
            commentAdapter.setReplyListener(new CommentAdapter.CommentReplyListener() {
                @Override
                public void onReply(String toId, String toName, Long comment) {
                    postReply(toId, toName, comment);
                }
            });
            commentList.setAdapter(commentAdapter);
            // Applies a reply failure that arrived before this adapter existed.
            if (commentLoadFailed) {
                commentAdapter.showError("");
            }

            // Hidden, yet still given the feed and both listeners. Its share action opens the same
            // ForwardMenu flow as forwardView.
            commentLayout.setVisibility(View.GONE);
            commentLayout.setData(feed);
            commentLayout.setReplyListener(new MyZoneCommentLayout.ReplyListener() {
                @Override
                public void onReply(String comment) {
                    postComment(comment);
                }
            });
            commentLayout.setShareListener(new MyZoneCommentLayout.ShareListener() {
                @Override
                public void onShare() {
                    ForwardMenu forwardMenu = new ForwardMenu(MyZonePhotoActivity.this);
                    forwardMenu.setListener(new ForwardMenu.ForwardMenuListener() {
                        @Override
                        public void onSelect(int type) {
                            showLoading();
                            share(type);
                        }
                    });
                    forwardMenu.show();
                }
            });

        } else if (pics.size() == 0 && userInfo == null) {
            // Empty state: no pictures and no author info.
            Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.ic_myzone_detail_empty);
            showErrorMessage(drawable, getString(R.string.my_zone_detail_empty));

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A share's answer may come back as an activity result.
        if (snsManager != null) {
            snsManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the raw JSON under the key onCreate reads first.
        outState.putString("feed", feedJson);
    }

    /**
     * Index 0 and 1 go to WeChat and index 2 to Weibo. App checks run before any image loading,
     * and each early return hides the progress shown when the menu item was picked.
     */
    public void share(final int index) {
        if (index == 0 || index == 1) {
            if (!snsManager.supportShareWebByWeiXin(this)) {
                hideProgress();
                return;
            }

            if (!snsManager.isWXInstalled(this)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.wx_share_not_install));
                dialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideProgress();
                    }
                });
                dialog.show();
                return;
            }

        } else if (index == 2 && !snsManager.isWBInstalled(this)) {
            if (!snsManager.supportShareWebByWB(this)) {
                hideProgress();
                return;
            }

            if (!snsManager.isWBInstalled(this)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.wb_share_not_install));
                dialog.setSingleButton(getString(R.string.know), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideProgress();
                    }
                });
                dialog.show();
                return;
            }

        }

        // The thumbnail and the link both come from the first picture and the feed id. The
        // description falls back to a default string with the app name when the feed has no text.
        final String thumbUrl = pics.get(0).getOriginUrl();
        final String webUrl = AppConfigLoader.getInstance(this).getConfig().appParamList.h5feedpage +
                "?feedId=" + feed.getId();
        final String desc = TextUtils.isEmpty(feed.getText()) ? getString(R.string.publish_photo_share_default_title, getString(R.string.app_name)) : feed.getText();
        final String title = getString(R.string.publish_photo_share_default_des, getString(R.string.app_name));
        // Every terminal state of the share hides the progress.
        final StateCallback stateCallback = new StateCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailure() {
                hideProgress();
            }

            @Override
            public void onCancel() {
                hideProgress();
            }

            @Override
            public void onSuccess() {
                hideProgress();
            }
        };

        // The bitmap is loaded first, then compressed on a background thread before sharing.
        imageLoader.loadImage(thumbUrl, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // nothing todo
            }

            @Override
            public void onLoadingProgress(String imageUri, View view, int percent) {
                hideLoadingDialog();
                showToast(getString(R.string.my_zone_photo_share_fail_thumb));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                // Compression runs in doInBackground off the main thread; onPostExecute returns to
                // the main thread to call the social manager.
                new AsyncTask<Bitmap, Void, byte[]>() {

                    @Override
                    protected byte[] doInBackground(Bitmap... params) {
                        return compressBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(byte[] bytes) {
                        shareBytes(bytes);
                    }

                    protected byte[] compressBitmap(Bitmap... params) {
                        byte[] result;

                        // getByteCount is the raw pixel size. A 100x100 ARGB_8888 bitmap is 40000
                        // bytes, or 39.06 KB. That is at least 32, so quality = round(32 / 39.06 *
                        // 100) = 82.
                        float size = params[0].getByteCount() / 1024.0f;
                        if (size >= ONE_PIC_IMG_MAX_SIZE) {
                            final int quality = Math.round(ONE_PIC_IMG_MAX_SIZE / size * 100);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            params[0].compress(Bitmap.CompressFormat.JPEG, quality, baos);
                            result = baos.toByteArray();
                        } else {
                            // Below the threshold the bitmap is encoded as PNG by AppUtils
                            // instead.
                            result = AppUtils.compressToPng(params[0]);
                        }
                        return result;
                    }

                    protected void shareBytes(byte[] bytes) {
                        super.onPostExecute(bytes);
                        hideLoadingDialog();
                        // Index 0 passes 1 and index 1 passes 0 as the second argument to
                        // shareWebByWeiXin. Any other index shares nothing, but the loading dialog
                        // is still hidden just above.
                        switch (index) {
                            case 0:
                                snsManager.shareWebByWeiXin(MyZonePhotoActivity.this, 1,  webUrl, desc ,title, bytes, stateCallback);
                                break;

                            case 1:
                                snsManager.shareWebByWeiXin(MyZonePhotoActivity.this, 0, webUrl, desc ,title, bytes, stateCallback);
                                break;

                            case 2:
                                snsManager.shareWebByWB(MyZonePhotoActivity.this, webUrl, desc, title, bytes, stateCallback);
                                break;
                        }
                    }
                }.execute(loadedImage);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                hideLoadingDialog();
                showToast(getString(R.string.my_zone_photo_share_fail_thumb));
            }
        });
    }

    /**
     * Single place the share flow uses to hide its progress.
     */
    private void hideProgress() {
        hideLoadingDialog();
    }


    /**
     * Posts a top-level comment on the feed. Success only shows a toast; the comment list is not
     * reloaded.
     */
    private void postComment(String content) {
        showLoading();
        new FeedReplyService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                showToast(getString(R.string.comment_success));
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(getString(R.string.comment_fail));
            }
        }).replyToFeed(feed.getId(), content);
    }

    /**
     * Receives the adapter's three reply values unchanged and forwards them to replyToUser; like
     * postComment, it only shows a toast.
     */
    private void postReply(String toId, String content, Long reply) {
        showLoading();
        new FeedReplyService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                showToast(getString(R.string.comment_success));
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(getString(R.string.comment_fail));
            }
        }).replyToUser(toId, content, reply);
    }


    /**
     * Holds one picture cell; its image view opens the viewer when tapped.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img);
            imageView.setOnClickListener(this);
        }

        public void bindPic(FeedPic feedPic) {
            // Prefers the compressed URL and falls back to the original when it is empty.
            if(TextUtils.isEmpty(feedPic.getCompressUrl()))
                imageLoader.displayImage(feedPic.getOriginUrl(), imageView);
            else
                imageLoader.displayImage(feedPic.getCompressUrl(), imageView);
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // The viewer gets the whole picture list as a JSON array plus the tapped position, so
            // it can page from that picture.
            String feedPicStr = JSONArray.toJSONString(pics);
            bundle.putInt("file_pos", getAdapterPosition());
            bundle.putString("feed_pic_list", feedPicStr);
            CommonUtils.startActivity(MyZonePhotoActivity.this, PublishPhotoViewerActivity.class, bundle);
        }
    }


    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {
        private List<FeedPic> pics;

        public PhotoAdapter(List<FeedPic> pics) {
            this.pics = pics;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Two or more pictures use item_my_zone_photo. A single picture uses
            // item_my_zone_photo1 at screen width with its height wrapping the image.
            PhotoViewHolder photoViewHolder = new PhotoViewHolder(LayoutInflater.from(MyZonePhotoActivity.this).inflate(pics.size() >= 2? R.layout.item_my_zone_photo : R.layout.item_my_zone_photo1, parent, false));
            if(pics.size() == 1) {
                final ViewGroup.LayoutParams layoutParams = photoViewHolder.imageView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                //设置图片宽度
                layoutParams.width = displayMetrics.widthPixels;
            }
            return photoViewHolder;
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            holder.bindPic(pics.get(position));
        }

        @Override
        public int getItemCount() {
            return pics.size();
        }
    }


    /**
     * Used only by the two-column layout; each column gives half the spacing to the inner edge, so
     * the gap between cells is one full spacing.
     */
    public class LinearSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing = (int) CommonUtils.dp2px(getResources(),1);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            // Depends on twoColumnLayoutManager, which refreshView creates just before adding this
            // decoration. The default lookup gives position % 2.
            int column = twoColumnLayoutManager.getSpanSizeLookup().getSpanIndex(position, 2);

            //如果是第一列
            if (column == 0) {
                // Uses integer math: with spacing 3 px, each inner side gets 3*1/2 = 1 px.
                outRect.set(0, spacing * 1/2, spacing * 1/2, spacing * 1/2);
            } else if (column == 1) {
                outRect.set(spacing * 1/2, spacing * 1/2, 0, spacing * 1/2);
            }
        }
    }

    /**
     * Splits spacing across three columns so that both inner gaps are equal and each cell loses
     * the same width.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing = (int) CommonUtils.dp2px(getResources(), 1);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            // Depends on threeColumnLayoutManager, created in refreshView before this decoration
            // is added. The default lookup gives position % 3.
            int column = threeColumnLayoutManager.getSpanSizeLookup().getSpanIndex(position, 3);

            //如果是第一列
            if (column == 0) {
                // With spacing 3 px: column 0 gets right 2, column 1 gets left 1 and right 1, and
                // column 2 gets left 2. Both gaps are then 3 px, and each cell gives up 2 px.
                outRect.set(0, spacing * 1/3, spacing * 2/3, spacing * 1/3);
            }
            else if(column == 1) {
                outRect.set(spacing * 1/3, spacing * 1/3, spacing * 1/3, spacing * 1/3);
            }
            //如果是第三列
            else if (column == 2) {
                outRect.set(spacing * 2/3, spacing * 1/3, 0, spacing * 1/3);
            }
        }
    }
}
