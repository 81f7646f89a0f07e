/*
 * Shows the signed-in user's own feed list with pull-to-refresh and paging that loads more when
 * the list is scrolled to the bottom. It can also share a just-published object passed in intent
 * extras. Every fetch goes through UserFeedStreamService.requestUserFeeds: a null cursor returns
 * the first page, and the createTime of the last loaded feed returns the next page. The fields
 * hasMore, isRefreshing, lastCreateTime and lastRefreshTime are shared by the request callbacks
 * and decide which request may start next. onCreate must build the views before loadFeeds runs,
 * because the callbacks use feedAdapter.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.feed.UserFeedStreamService;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.Feed;
import com.mibetro.midrive.app.model.FeedStream;
import com.mibetro.midrive.app.model.PublishObject;
import com.mibetro.midrive.app.ui.adapter.MyZoneFeedAdapter;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.callback.StateCallback;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.midrive.base.ui.view.PtrCustomHeader;
import com.mibetro.midrive.base.ui.widget.CustomRootView;
import com.mibetro.midrive.base.util.PreferenceUtils;
import com.mibetro.midrive.base.util.StatusBarUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.ByteArrayOutputStream;

public class MyZoneActivity extends BaseProjectActivity {
    private CustomRootView rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MyZoneFeedAdapter feedAdapter;
    private PtrClassicFrameLayout refreshLayout;
    private PtrCustomHeader header;
    /**
     * Set true when a pull-to-refresh is accepted and cleared only through setRefreshing(false);
     * while true, a second pull and load-more are both refused.
     */
    private boolean isRefreshing;
    /**
     * Cursor for the next page: the createTime of the last feed in the most recent non-empty page.
     * It is null until a page arrives, and it is left unchanged when a page comes back empty.
     */
    private Long lastCreateTime;

    public final static String EXTRA_FEED_ID = "feedId";
    /**
     * onActivityResult matches this code to read back the id of a feed that should be dropped from
     * the list.
     */
    public final static int REQUEST_CODE_FEED = 0x01;

    /**
     * Time in milliseconds of the last refresh response, success or error; refreshFeeds compares
     * against it. Resetting it to 0 lets the next refresh through.
     */
    private long lastRefreshTime;
    private ISnsManager snsManager;
    /**
     * True only when the latest page held at least 10 feeds, so a page of 10 allows another load
     * and a page of 7 ends paging.
     */
    private boolean hasMore = false;
    /**
     * True until the preference saved.myzone.guide is stored as true; isFullscreenMode returns it.
     */
    private boolean showGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colors the status bar before the layout is set; see setupStatusBar for the per-version
        // branches.
        setupStatusBar();
        setTitle(getString(R.string.my_zone));
        setContentView(R.layout.activity_myzone);
        // May be null; shareFeed and onActivityResult both check for that before using it.
        snsManager = BaseApplication.fromContext(this).getSnsManager();
        initViews();
        // Must follow initViews, since its callbacks write into feedAdapter.
        loadFeeds();

        // A ShareType of 0 or a missing or empty PublishObject JSON extra means nothing is shared.
        final int shareType = getIntent().getIntExtra("ShareType", 0);
        String publishObjectStr = getIntent().getStringExtra("PublishObject");
        final PublishObject object = !TextUtils.isEmpty(publishObjectStr)
                ? JSON.parseObject(publishObjectStr, PublishObject.class) : null;
        if (shareType != 0 && object != null) {
            // The share starts 1000 ms later, on the activity's handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareFeed(shareType, object);
                }
            }, 1000);
        }

        showGuide = !(Boolean) PreferenceUtils.get(this, "saved.myzone.guide", false);
    }

    @Override
    public boolean isFullscreenMode() {
        if (showGuide) {
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same share handling as onCreate, for an intent delivered to the running instance.
        final int shareType = intent.getIntExtra("ShareType", 0);
        String publishObjectStr = intent.getStringExtra("PublishObject");
        final PublishObject object = !TextUtils.isEmpty(publishObjectStr)
                ? JSON.parseObject(publishObjectStr, PublishObject.class) : null;
        if (shareType != 0 && object != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareFeed(shareType, object);
                }
            }, 1000);
        }

        // Clearing the timestamp bypasses the 3-second throttle, so a new intent always reloads
        // the first page.
        lastRefreshTime = 0;
        refreshFeeds();
    }

    /**
     * Returns early for a null snsManager, a type outside 1 to 3, or a platform the SNS manager
     * reports as unsupported. Otherwise it builds the link, title and description, compresses a
     * thumbnail off the main thread, and then calls the matching share method.
     */
    private void shareFeed(final int shareType, PublishObject object) {
        // 1: WeChat moments, 2: WeChat friend, 3: Weibo
        if (snsManager == null || shareType < 1 || shareType > 3) {
            return;
        }

        if (shareType == 1 || shareType == 2) {
            if (!snsManager.supportShareWebByWeiXin(this)) {
                return;
            }
        }
        if (shareType == 3 && !snsManager.supportShareWebByWB(this)) {
            return;
        }


        // Every callback method is empty, so the result of the share does not affect this screen.
        final StateCallback stateCallback = new StateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onCancel() {
            }
        };


        // The link is the configured h5feedpage URL followed by "?feedId=" and the published
        // feed's id.
        final String shareUrl = AppConfigLoader.getInstance(this).getConfig().appParamList.h5feedpage + "?" + EXTRA_FEED_ID + "=" + object.getFeed().getId();
        // An empty text falls back to a default title formatted with the app name; type 1 picks
        // the video strings and any other type picks the photo strings.
        final String shareTitle = TextUtils.isEmpty(object.getText()) ? getString(object.getType() == 1 ? R.string.publish_video_share_default_title : R.string.publish_photo_share_default_title, getString(R.string.app_name)) : object.getText();
        final String shareDesc = getString(object.getType() == 1 ? R.string.publish_video_share_default_des : R.string.publish_photo_share_default_des, getString(R.string.app_name));
        new AsyncTask<String, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(String... params) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 keeps a quarter of each dimension, so 1/16 of the pixels, and
                // RGB_565 uses 2 bytes per pixel.
                options.inSampleSize = 4;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap thumbBmp = BitmapFactory.decodeFile(params[0], options);
                // A file that can't be decoded yields null, and onPostExecute still shares with
                // null thumbnail bytes.
                if (thumbBmp == null) {
                    return null;
                }
                // Size in KB of the decoded pixel buffer, not of the file. For example, 200x200
                // pixels at 2 bytes is 80000 bytes, or 78.125 KB.
                float imageSize = thumbBmp.getByteCount() / 1024.0f;
                byte[] result;
                if (imageSize >= 32.0) {
                    // Scale the quality down for thumbnails of 32 KB or more
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // JPEG quality is the 32 KB target divided by the size, as a percentage. For
                    // 78.125 KB that is 32/78.125*100 = 40.96, which rounds to 41.
                    int options_image = Math.round((32.0f / imageSize) * 100.0f);
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, options_image, bos);
                    result = bos.toByteArray();
                } else {
                    // Bitmaps under 32 KB are encoded through AppUtils.compressToPng instead.
                    result = AppUtils.compressToPng(thumbBmp);
                }
                // Recycled only after encoding, because the returned byte array already holds the
                // image data.
                thumbBmp.recycle();
                return result;
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                // Runs on the main thread. Type 1 passes 1 to shareWebByWeiXin and type 2 passes
                // 0, following the mapping comment at the top of shareFeed.
                switch (shareType) {
                    case 1:
                        snsManager.shareWebByWeiXin(MyZoneActivity.this,
                                1, shareUrl, shareTitle, shareDesc, bytes, stateCallback);
                        break;
                    case 2:
                        snsManager.shareWebByWeiXin(MyZoneActivity.this,
                                0, shareUrl, shareTitle, shareDesc, bytes, stateCallback);
                        break;
                    case 3:
                        snsManager.shareWebByWB(MyZoneActivity.this,
                                shareUrl, shareTitle, shareDesc, bytes, stateCallback);
                        break;
                    default:
                        break;
                }
            }
        }.execute(object.getType() == 1 ? object.getVideo().getThumbPath() : object.getPictures().get(0).getPath());
    }

    private void setupStatusBar() {
        rootView = (CustomRootView) findViewById(R.id.root);
        setTitleBarStyle(false, ContextCompat.getColor(this, R.color.my_zone));
        // Applies only below Android M. On Lollipop it tries MIUI dark status text, then Flyme,
        // then sets the status bar color. On KitKat it makes the status bar translucent and paints
        // the window and root view in the same color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                    StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false);
                }
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.my_zone));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Whichever light-mode call succeeds, all three branches set the same window
                // background.
                if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.my_zone)));
                } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.my_zone)));
                } else {
                    getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.my_zone)));
                }
                rootView.setBackgroundColor(ContextCompat.getColor(this, R.color.my_zone));
            }
        }
    }

    private void loadFeeds() {
        // Initial load behind a loading dialog. An empty page or an error clears the adapter
        // through resetItems, and an error also shows its message.
        showLoading();
        new UserFeedStreamService(this, new ResultCallback<FeedStream>() {
            @Override
            public void onSuccess(FeedStream result) {
                hideLoadingDialog();
                if (null != result && null != result.getFeeds() && result.getFeeds().size() > 0) {
                    // Fewer than 10 feeds is taken as the last page.
                    hasMore = result.getFeeds().size() >= 10;
                    lastCreateTime = result.getFeeds().get(result.getFeeds().size() - 1).getCreateTime();
                    feedAdapter.setFeeds(result.getFeeds(), false);
                } else {
                    hasMore = false;
                    feedAdapter.resetItems();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                hideLoadingDialog();
                hasMore = false;
                feedAdapter.resetItems();
                showToastDialog(errMsg);
            }
        }).requestUserFeeds(null);
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_frame);
        header = new PtrCustomHeader(this);
        header.setLightMode(true);
        header.setLastUpdateTimeRelateObject(this);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        // A pull is allowed only when the content is scrolled to its top. A refresh is refused
        // while one is running or the adapter is busy, and the header is then closed at once.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header1) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header1);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                if (!isRefreshing && !feedAdapter.isBusy()) {
                    isRefreshing = true;
                    refreshFeeds();
                } else {
                    refreshLayout.refreshComplete();
                }
            }
        });
        // The pull resists at 1.5, and releasing past 1.1 times the header height triggers a
        // refresh. With pull-to-refresh off it fires on release, and the header stays visible
        // during the refresh.
        refreshLayout.setResistance(1.5f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.1f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);


        layoutManager = new LinearLayoutManager(this);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        // Item animations are turned off, so replacing or appending feeds redraws without
        // animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loading more starts only once scrolling has stopped, and only when canLoadMore
                // holds.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore()) {
                    feedAdapter.showLoading();
                    loadMoreFeeds();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        feedAdapter = new MyZoneFeedAdapter(this);
        feedAdapter.attachTo(recyclerView);
        recyclerView.setAdapter(feedAdapter);
    }

    /**
     * Calls refreshComplete only when the flag actually changes. A refresh that did not start from
     * a pull, with the flag already false, leaves the header alone.
     */
    public void setRefreshing(boolean isRefreshing) {
        if (this.isRefreshing != isRefreshing) {
            this.isRefreshing = isRefreshing;
            refreshLayout.refreshComplete();
        }
    }

    private boolean canLoadMore() {
        // All four conditions must hold, so paging never overlaps a refresh or an adapter
        // operation already in progress.
        return hasMore && !isRefreshing && !feedAdapter.isBusy() && isAtListBottom();
    }

    private boolean isAtListBottom() {
        // Scrolling down is impossible once the last item is fully shown.
        return !recyclerView.canScrollVertically(1);
    }

    /**
     * After 100 ms, marks the footer as finished when the request succeeded, or shows a footer
     * error when it failed.
     */
    public void showFeedResult(boolean requestAtLastItem) {
        if (requestAtLastItem) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    feedAdapter.loadFinished();
                }
            }, 100);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    feedAdapter.showError(null);
                }
            }, 100);
        }
    }

    /**
     * Reloads the first page. It is skipped when the last response came 3000 ms or less ago: with
     * lastRefreshTime 10000 and now 12500 the gap is 2500, so it only ends the refresh state.
     */
    private void refreshFeeds() {
        long now = System.currentTimeMillis();
        // 刷新间隔至少3秒
        if (now - lastRefreshTime <= 3000) {
            setRefreshing(false);
            return;
        }
        new UserFeedStreamService(this, new ResultCallback<FeedStream>() {
            @Override
            public void onSuccess(FeedStream result) {
                lastRefreshTime = System.currentTimeMillis();
                if (null != result && null != result.getFeeds() && result.getFeeds().size() > 0) {
                    hasMore = result.getFeeds().size() >= 10;
                    lastCreateTime = result.getFeeds().get(result.getFeeds().size() - 1).getCreateTime();
                    // false replaces the list. An empty page keeps the current items and only
                    // stops paging.
                    feedAdapter.setFeeds(result.getFeeds(), false);
                } else {
                    hasMore = false;
                }
                setRefreshing(false);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // An error also restarts the 3-second window and stops paging until the next
                // successful page.
                lastRefreshTime = System.currentTimeMillis();
                hasMore = false;
                showToastDialog(errMsg);
                setRefreshing(false);
            }
        }).requestUserFeeds(null);
    }

    /**
     * Requests the page after lastCreateTime. The adapter appends it (true) and hasMore is updated
     * from the page size.
     */
    private void loadMoreFeeds() {
        new UserFeedStreamService(this, new ResultCallback<FeedStream>() {
            @Override
            public void onSuccess(FeedStream result) {
                if (null != result && null != result.getFeeds() && result.getFeeds().size() > 0) {
                    hasMore = result.getFeeds().size() >= 10;
                    lastCreateTime = result.getFeeds().get(result.getFeeds().size() - 1).getCreateTime();
                    feedAdapter.setFeeds(result.getFeeds(), true);
                } else {
                    hasMore = false;
                }
                showFeedResult(true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Any error stops paging until a refresh or load brings a full page again.
                hasMore = false;
                showFeedResult(false);
            }
        }).requestUserFeeds(lastCreateTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SNS manager sees every result first, so it can finish any share flow that returns
        // through this activity.
        if (snsManager != null) {
            snsManager.onActivityResult(this, requestCode, resultCode, data);
        }
        switch (requestCode) {
            case MyZoneActivity.REQUEST_CODE_FEED:
                // A returned feed id is removed from the adapter, and the list is then refreshed,
                // subject to the 3-second throttle.
                if (RESULT_OK == resultCode && null != data) {
                    String feedId = data.getStringExtra(EXTRA_FEED_ID);
                    if (!TextUtils.isEmpty(feedId)) {
                        feedAdapter.removeFeed(feedId, new ThrowingAction() {
                            @Override
                            public void run() throws Exception {
                                refreshFeeds();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
}
