/*
 * Home screen with a collapsing header (weather view, advert banner, shortcut row), a left drawer
 * menu and a pull-to-refresh stream list. On creation it shows cached stream tips and then starts
 * an automatic refresh. A refresh walks the stage chain in loadStage, where each request's
 * callback starts the next stage: the advert and stream stages move on whether their request
 * succeeds or fails, but a failed network check stops the chain. When the list comes to rest at
 * the bottom, further pages are requested using the last tip id. The refresh frame's content is
 * swapped between the stream list and an error view, and local broadcasts can finish the activity
 * or ask for a refresh on the next resume.
 */
package com.mibetro.midrive.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.CloudNotificationManager;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;
import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;
import com.mibetro.midrive.app.model.DeviceTokenResponse;
import com.mibetro.midrive.app.model.NotifyPage;
import com.mibetro.midrive.app.account.DeviceTokenService;
import com.mibetro.midrive.app.account.HomeHeroService;
import com.mibetro.midrive.app.account.HomeStreamService;
import com.mibetro.midrive.app.account.HomepageStreamRequest;
import com.mibetro.midrive.app.account.UnreadNotifyRequest;
import com.mibetro.midrive.app.advert.AdvertHomeHeroService;
import com.mibetro.midrive.app.ui.adapter.BannerAdapter;
import com.mibetro.midrive.app.ui.adapter.HomeStreamAdapter;
import com.mibetro.midrive.app.ui.adapter.ShortcutAdapter;
import com.mibetro.midrive.app.ui.adapter.UserCenterAdapter;
import com.mibetro.midrive.app.ui.view.HomeWeatherHeader;
import com.mibetro.midrive.app.ui.widget.viewflow.CircleFlowIndicator;
import com.mibetro.midrive.app.ui.widget.viewflow.ViewFlow;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.app.util.UriUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.IPusher;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.view.PtrCustomHeader;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.ReflectionUtils;
import com.viewpagerindicator.CirclePageIndicator;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 主页
 */
public class MainActivity extends CustomActivity {

    private static final String TAG = "MainActivity";

    /**
     * Set by the refresh broadcast or by a long stay in the background; onResume consumes it by
     * starting an automatic refresh and then clears it.
     */
    private boolean needRefresh = false;

    /**
     * Stages run by loadStage in ascending order; STAGE_DONE and any larger value make loadStage
     * return at once.
     */
    public static final int STAGE_LOAD_ADS = 0;
    public static final int STAGE_CHECK_NETWORK = 1;
    public static final int STAGE_LOAD_STREAM = 2;
    public static final int STAGE_PUSH_TOKEN = 3;
    public static final int STAGE_DONE = 4;

    private boolean loadingMore = false;
    /**
     * True only when the last page came back full: at least 20 tips for a refresh, at least 10 for
     * a load-more page. canLoadMore requires it.
     */
    private boolean hasMore = false;
    /**
     * Paging cursor passed to requestHomeStreams; it is the id of the last tip shown, taken from
     * the cache, a refresh or a load-more page.
     */
    private Long lastTipId;

    /**
     * Blocks overlapping refreshes in onRefreshBegin and blocks load-more while set; setRefreshing
     * clears it and closes the header.
     */
    private boolean refreshing;
    /**
     * Time reported by the all-background broadcast; 0 means onResume has nothing to compare.
     */
    private long backgroundTime;

    /**
     * Time of the back press that showed the exit toast; a second press within exitIntervalMillis
     * leaves the activity.
     */
    private long lastBackPressTime = 0;

    private long exitIntervalMillis = 2 * 1000;
    /**
     * End time of the last load attempt; refreshStream ignores requests within 3000 ms of it, and
     * the refresh broadcast zeroes it to get past that check.
     */
    private long lastLoadTime;

    /**
     * Listens for three local actions: finishing activities, refreshing the stream on the next
     * resume, and recording when the app went to the background.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.mibetro.midrive.finish.activity".equals(intent.getAction())) {
                ArrayList<String> activites = intent.getStringArrayListExtra("activities");
                boolean flag = intent.getBooleanExtra("flag", false);
                // With flag true only the listed activities finish; with flag false every activity
                // not in the list finishes. For example, a list holding this class with flag false
                // leaves this activity open.
                if (activites.contains(MainActivity.this.getClass().getName())) {
                    if (flag) {
                        finish();
                    }
                } else {
                    if (!flag) {
                        finish();
                    }
                }

            } else if ("com.mibetro.midrive.refresh.waterfall".equals(intent.getAction())) {
                // Zeroing the load time makes sure the 3000 ms check in refreshStream cannot drop
                // the refresh that onResume will start.
                lastLoadTime = 0;
                needRefresh = true;
            } else if ("com.mibetro.midrive.activity.allbackground".equals(intent.getAction())) {
                // A missing extra gives 0, which turns off the ten-hour check in onResume.
                backgroundTime = intent.getLongExtra("back_ground_time", 0);
            }
        }
    };

    /**
     * Read once in onCreate; its views list decides how the shortcut row is built.
     */
    private AppConfigs appConfigs;

    /**
     * Screen width drives the header height and the width of each shortcut page.
     */
    private int screenWidth;
    private int screenHeight;

    private LocalBroadcastManager localBroadcastManager;

    private DrawerLayout drawerLayout;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private HomeWeatherHeader weatherHeader;
    private ViewFlow viewFlow;
    private View viewFlowIndicatorContainer;

    private View titleBar;

    private View titleBarUser;
    private View titleBarScan;

    private PtrClassicFrameLayout refreshLayout;
    private PtrCustomHeader refreshHeader;

    private RecyclerView recyclerView;
    private RecyclerView userCenterList;

    private UserCenterAdapter menuAdapter;
    private HomeStreamAdapter streamAdapter;

    /**
     * Updated by the app bar offset listener. It starts as null, so checkCanDoRefresh refuses a
     * pull gesture until the bar has been reported fully expanded.
     */
    private AppBarState appBarState;
    /**
     * Created in initRefreshLayout and handed to the stream RecyclerView when showStreamView first
     * creates it.
     */
    private LinearLayoutManager linearLayoutManager;
    private BannerAdapter viewFlowAdapter;

    /**
     * Created lazily the first time an error is shown and reused on later swaps;
     * defaultLayoutParams is shared by both content views.
     */
    private NestedScrollView errorScrollView;
    private View errorView;
    private ViewGroup.LayoutParams defaultLayoutParams;

    /**
     * Keyed plugin map; the drawer scans its values to find a device with pending firmware.
     */
    private Map<String, IPlatformPlugin> platformPlugins;

    /**
     * Holds the cached stream tips and home adverts, read at startup and rewritten after each
     * successful load.
     */
    private AccountCache cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When the application's in-foreground flag is set, a cloud notification is opened once
        // and the flag is cleared, so a later creation skips this step.
        if (MiDrive.getInstance(this).isInForeground()) {
            CloudNotificationManager.getInstance(this).openNotification(MiDrive.appName, this);
            MiDrive.getInstance(this).setInForeground(false);
        }

        // The dialog is shown after a one-second delay, but the flag is cleared straight away, so
        // a quick recreation does not queue a second dialog.
        if (MiDrive.getInstance(this).isHasPendingSync()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CloudNotificationManager.getInstance(MainActivity.this).showDialogNotification(MiDrive.appName, MainActivity.this);
                }
            }, 1000);
            MiDrive.getInstance(this).setHasPendingSync(false);
        }

        // Plugins, config and cache must be set before initViews, because the shortcut row reads
        // appConfigs and the drawer listener reads cache and platformPlugins. loadCachedStream in
        // turn needs refreshLayout, linearLayoutManager and streamAdapter from initViews.
        platformPlugins = BaseApplication.fromContext(this).getPlatformPlugins();
        appConfigs = AppConfigLoader.getInstance(this).getConfig();
        cache = AccountCache.getInstance(this);
        initViews();
        loadCachedStream();

        // Registered after the views exist, because the handlers touch lastLoadTime and call
        // finish; onDestroy unregisters it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mibetro.midrive.finish.activity");
        intentFilter.addAction("com.mibetro.midrive.refresh.waterfall");
        intentFilter.addAction("com.mibetro.midrive.activity.allbackground");
        localBroadcastManager.registerReceiver(refreshReceiver, intentFilter);

        AppConfigLoader.getInstance(getApplicationContext()).checkAgreementVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CommonUtils.unbindProcessFromNetwork(this);

        if (weatherHeader != null) {
            weatherHeader.refreshIfDateChanged();
        }

        // 10 * 3600 * 1000 = 36,000,000 ms, or ten hours. A resume more than ten hours after the
        // recorded background time forces a refresh, and the time is reset so the check fires only
        // once.
        if (backgroundTime > 0 && System.currentTimeMillis() - backgroundTime > 10 * 3600 * 1000) {
            needRefresh = true;
            backgroundTime = 0;
        }
        // Both branches refresh. If the list is not at the top, it first jumps to position 0
        // without animation, so the pull header has a top to show against.
        if (needRefresh) {
            if (recyclerView != null && linearLayoutManager != null) {
                if (recyclerView.canScrollVertically(-1)) {
                    linearLayoutManager.scrollToPositionWithOffset(0, 0);
                    refreshLayout.autoRefresh();
                } else {
                    refreshLayout.autoRefresh();
                }
            } else {
                refreshLayout.autoRefresh();
            }
            needRefresh = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The banner scrolls by itself only while the activity is started; the app bar offset
        // listener also stops and restarts it as the header collapses and expands.
        if (viewFlowAdapter != null) {
            viewFlowAdapter.startAutoScroll();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (viewFlowAdapter != null) {
            viewFlowAdapter.stopAutoScroll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(refreshReceiver);
    }

    private void initViews() {

        // Measured once here; resizing after creation does not update screenWidth or screenHeight.
        Point size = new Point();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        drawerLayout = (DrawerLayout) findViewById(R.id.id_drawer_layout);
        // Each time the drawer opens, the menu is updated with a firmware-upgrade indicator from
        // the cached tips and an unread-message flag from the server.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                PlatformDevice deviceHasUpgrade = null;
                // 检查新固件
                for (DBAccountHomeStreamTip tip : cache.getStreamTips()) {
                    // Only tips of type 1 or 2 take part; a null device type or module is treated
                    // as 0 when matching against plugin support lists.
                    if (tip.getType() == 1 || tip.getType() == 2) {
                        DeviceType type = new DeviceType();
                        type.setType(tip.getDeviceType() == null ? 0 : tip.getDeviceType());
                        type.setModule(tip.getDeviceModule() == null ? 0 : tip.getDeviceModule());

                        // Only plugins whose support list contains the tip's device type are asked
                        // about OTA. The first device that reports an update ends both the plugin
                        // loop and the tip loop.
                        for (IPlatformPlugin platformPlugin : platformPlugins.values()) {
                            if (!platformPlugin.supportList().contains(type)) {
                                continue;
                            }

                            PlatformDevice pd = new PlatformDevice();
                            pd.setDeviceId(tip.getDeviceId());
                            pd.setPlugin(platformPlugin.getPlugin());
                            if (platformPlugin.hasDeviceOta(pd)) {
                                deviceHasUpgrade = pd;
                                break;
                            }
                        }

                        if (deviceHasUpgrade != null) {
                            break;
                        }
                    }
                }

                if (deviceHasUpgrade != null) {
                    menuAdapter.setDevicesVisible(true);
                } else {
                    menuAdapter.setDevicesVisible(false);
                }

                // 检查未读消息
                new UnreadNotifyRequest(MainActivity.this, new ResultCallback<NotifyPage>() {
                    @Override
                    public void onSuccess(NotifyPage data) {
                        // The response arrives after the drawer has opened. A count above zero
                        // marks new messages, a null page or a zero count clears the mark, and an
                        // error leaves the previous state.
                        if (data != null && data.getCount() > 0) {
                            menuAdapter.setHasNewMessage(true);
                        } else {
                            menuAdapter.setHasNewMessage(false);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error) {

                    }
                }).requestUnreadNotify();

                // Runs straight away, without waiting for the unread-message response.
                menuAdapter.refreshHeader();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        weatherHeader = (HomeWeatherHeader) findViewById(R.id.header_weather);
        if (weatherHeader != null) {
            // A double tap scrolls the list smoothly back to the top, or starts a refresh if it is
            // already there. Before the stream view exists, recyclerView is null and the tap does
            // nothing.
            weatherHeader.setOnDoubleClickListener(new HomeWeatherHeader.DoubleClickListener() {
                @Override
                public void onDoubleClick(View v) {
                    if (recyclerView != null) {
                        if (recyclerView.canScrollVertically(-1)) {
                            recyclerView.smoothScrollToPosition(0);
                        } else {
                            refreshLayout.autoRefresh();
                        }
                    }
                }
            });
        }
        viewFlow = (ViewFlow) findViewById(R.id.header_viewflow);
        viewFlowIndicatorContainer = findViewById(R.id.viewflowindic_container);

        titleBar = findViewById(R.id.title_bar);
        titleBarUser = findViewById(R.id.title_bar_user);
        titleBarScan = findViewById(R.id.title_bar_scan);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_frame);
        userCenterList = (RecyclerView) findViewById(R.id.user_center_list);

        if (weatherHeader != null) {
            weatherHeader.setActivity(this);
        }

        if (viewFlow != null) {
            // The banner adapter exists only when the layout holds a ViewFlow; every later use
            // checks viewFlowAdapter for null.
            viewFlowAdapter = new BannerAdapter(this, viewFlow, (CircleFlowIndicator) findViewById(R.id.viewflowindic));
            viewFlowAdapter.setClickListener(new BannerAdapter.OnBannerDoubleClickListener() {
                @Override
                public void onDoubleClick(View view) {
                    if (recyclerView != null) {
                        if (recyclerView.canScrollVertically(-1)) {
                            recyclerView.smoothScrollToPosition(0);
                        } else {
                            refreshLayout.autoRefresh();
                        }
                    }
                }
            });
            viewFlow.setAdapter(viewFlowAdapter);
        }
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapse_toolbar);
        ViewGroup.LayoutParams lp = collapsingToolbar.getLayoutParams();
        // Keeps the header at a 375:190 aspect ratio using integer division; for a 1080 px screen,
        // 1080 * 190 / 375 = 547 px.
        lp.height = (screenWidth * 190) / 375;
        collapsingToolbar.setLayoutParams(lp);

        initShortcutViews();

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // Offset 0 means fully expanded and an offset at least the total scroll range
                // means collapsed. The banner starts or stops only on a change of state, not on
                // every offset callback.
                if (offset == 0) {
                    if (appBarState != AppBarState.EXPANDED) {
                        appBarState = AppBarState.EXPANDED;
                        if (viewFlowAdapter != null) {
                            viewFlowAdapter.startAutoScroll();
                        }
                    }
                } else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
                    if (appBarState != AppBarState.COLLAPSED) {
                        appBarState = AppBarState.COLLAPSED;
                        if (viewFlowAdapter != null) {
                            viewFlowAdapter.stopAutoScroll();
                        }
                    }
                } else {
                    if (appBarState != AppBarState.INTERNEDIATE) {
                        appBarState = AppBarState.INTERNEDIATE;
                    }
                }

                // The weather header fades out as the bar collapses. With a range of 400 px and an
                // offset of -100, alpha = (400 - 100) / 400 = 0.75; a fully collapsed bar gives 0.
                final int range = appBarLayout.getTotalScrollRange();
                float alpha = (float) (Math.abs(offset) >= appBarLayout.getTotalScrollRange() ? 0 : (appBarLayout.getTotalScrollRange() - Math.abs(offset))) / range;
                if (weatherHeader != null) {
                    weatherHeader.setAlpha(alpha);
                }
                if (viewFlow != null) {
                }
            }
        });

        // The user button opens the left drawer that holds the user-center menu.
        titleBarUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        if (titleBarScan != null) {
            titleBarScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQRCode();
                }
            });
        }

        // The menu list has no item animator and a fixed size; its flags are changed by the drawer
        // listener above.
        userCenterList.setLayoutManager(new LinearLayoutManager(this));
        userCenterList.setItemAnimator(null);
        userCenterList.setHasFixedSize(true);
        menuAdapter = new UserCenterAdapter(this);
        userCenterList.setAdapter(menuAdapter);

        // Must run last here: it attaches the refresh handler to refreshLayout and creates
        // linearLayoutManager and streamAdapter, which loadCachedStream uses next.
        initRefreshLayout();
    }

    private void initShortcutViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.shot_views_content);

        // Layouts without the shortcut container skip the whole row.
        if (linearLayout == null) {
            return;
        }

        ImageDisplayer imageDisplayer = ServiceProvider.getImageDisplayer(this);

        // Shared by both layouts. An empty URL does nothing; a URL with an external scheme is
        // opened through an ACTION_VIEW intent; any other URL opens in WebViewActivity under the
        // "url" extra.
        final OnShortcutClickListener listener = new OnShortcutClickListener() {
            @Override
            public void onShortcutClick(View v, AppConfigs.ViewData data) {
                if (!TextUtils.isEmpty(data.url)) {
                    if (UriUtils.isExternalScheme(data.url)) {
                        try {
                            // Any exception while parsing or starting the external activity is
                            // caught and printed, so the tap simply has no effect.
                            Uri uri = Uri.parse(data.url);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bundle extras = new Bundle();
                        extras.putString("url", data.url);
                        CommonUtils.startActivity(v.getContext(), WebViewActivity.class, extras);
                    }
                }
            }
        };

        List<AppConfigs.ViewData> list = appConfigs.views;

        // A null or empty view list hides the row completely.
        if (list == null || list.size() == 0) {
            linearLayout.setVisibility(View.GONE);
            return;
        }

        // Up to four items sit in one row as equal-weight children: one or two items use
        // item_shotcut_1, three or four use item_shotcut_2.
        if (list.size() < 5) {
            linearLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            for (final AppConfigs.ViewData item : list) {
                LinearLayout child = (LinearLayout) getLayoutInflater().inflate(list.size() < 3 ? R.layout.item_shotcut_1 : R.layout.item_shotcut_2, null);
                ImageView iconView = (ImageView) child.findViewById(R.id.icno);
                TextView textView = (TextView) child.findViewById(R.id.text);
                imageDisplayer.displayThumbnailRefresh(item.icon, iconView, false);
                textView.setText(item.name);

                child.setLayoutParams(clp);
                child.setGravity(Gravity.CENTER);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps in rapid succession are dropped before the listener runs; the paged
                        // layout hands its taps to ShortcutAdapter instead.
                        if (ClickThrottle.isRapidClick()) {
                            return;
                        }
                        listener.onShortcutClick(v, item);
                    }
                });

                linearLayout.addView(child);
            }
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            RelativeLayout child = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_shotcut_3, null);
            ViewPager viewPager = (ViewPager) child.findViewById(R.id.pager);
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) child.findViewById(R.id.indicator);
            // Four items per page, rounded up; for example 9 items give ceil(9 / 4.0) = 3 pages.
            int pageCount = (int) Math.ceil(list.size() * 1.0 / 4);

            final List<View> pageViews = new ArrayList<View>();

            android.view.ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < pageCount; i++) {
                // Each page is a horizontal RecyclerView whose layout manager refuses horizontal
                // scrolling, so sideways swipes are left to the ViewPager.
                RecyclerView recyclerView = new RecyclerView(MainActivity.this);
                recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                recyclerView.setLayoutParams(layoutParams);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
                    @Override
                    public boolean canScrollHorizontally() {
                        return false;
                    }
                };
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);

                // Each page's adapter receives the whole list together with its page index and the
                // page size of 4.
                ShortcutAdapter adapter = new ShortcutAdapter(this, list, i, 4, imageDisplayer);
                // Page width is the screen width minus 12 dp.
                adapter.setWidth(screenWidth - (int) CommonUtils.dp2px(getResources(), 12.0f));
                adapter.setItemClickListener(listener);
                recyclerView.setAdapter(adapter);
                pageViews.add(recyclerView);
            }

            // Serves the prebuilt page views in order: pages are added when instantiated, removed
            // when destroyed, and matched by identity.
            PagerAdapter mPagerAdapter = new PagerAdapter() {

                @Override
                public int getCount() {
                    return pageViews.size();
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    container.addView(pageViews.get(position));
                    return pageViews.get(position);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {

                    container.removeView((View) object);

                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    return arg0 == arg1;
                }
            };
            viewPager.setAdapter(mPagerAdapter);
            circlePageIndicator.setViewPager(viewPager);

            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            child.setLayoutParams(clp);

            linearLayout.addView(child);
        }
    }

    private void initRefreshLayout() {

        refreshHeader = new PtrCustomHeader(this);
        refreshHeader.setLastUpdateTimeRelateObject(this);
        refreshLayout.setHeaderView(refreshHeader);
        refreshLayout.addPtrUIHandler(refreshHeader);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull can start a refresh only while the app bar is fully expanded and the
                // content is already at its top.
                return (appBarState == AppBarState.EXPANDED && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header));
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // If a refresh is already running or the adapter reports busy, the header closes
                // at once and no request is made.
                if (refreshing || streamAdapter.isBusy()) {
                    refreshLayout.refreshComplete();
                    return;
                }
                refreshing = true;
                refreshStream();
            }
        });
        refreshLayout.setResistance(1.5f); // 阻尼系数
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.1f); // 出发刷新的系数
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);

        // Custom manager whose smooth scroll measures no distance above 3000 px when computing the
        // duration, so a long jump back to the top takes no longer than a 3000 px scroll.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
                final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        Logger.debug("jdoe  smoothScrollToPosition = " + dx);
                        // For example, a 12000 px scroll is timed as 3000 px; the distance covered
                        // does not change, only the time.
                        if (dx > 3000) {
                            dx = 3000;
                        }
                        return super.calculateTimeForScrolling(dx);
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // The scroll direction comes from the shared linearLayoutManager, the same
                        // instance this scroller runs on.
                        return linearLayoutManager.
                                computeScrollVectorForPosition(targetPosition);
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        // Created here but attached to the RecyclerView only when the stream view is first shown
        // with tips.
        streamAdapter = new HomeStreamAdapter(this);
    }

    /**
     * INTERNEDIATE covers every offset between fully expanded and fully collapsed.
     */
    public enum AppBarState {
        EXPANDED, COLLAPSED, INTERNEDIATE
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void refreshStream() {
        // Within 3000 ms of the last load, the refresh just closes the header; for example, a pull
        // 2 s after a load finished does nothing.
        if (System.currentTimeMillis() - lastLoadTime <= 3000) {
            setRefreshing(false);
            return;
        }

        loadStage(STAGE_LOAD_ADS);
    }

    public void setRefreshing(boolean flag) {
        // Acts only on a real change, so refreshComplete runs once per refresh; asking for false
        // while not refreshing does nothing.
        if (refreshing != flag) {
            refreshing = flag;
            refreshLayout.refreshComplete();
        }
    }

    private boolean canLoadMore() {
        // Loading more needs all four: a full previous page, no refresh running, an idle adapter,
        // and a list that cannot scroll further down.
        return hasMore && !refreshing && !streamAdapter.isBusy() && isScrolledToBottom();
    }

    private boolean isScrolledToBottom() {
        // True when the list cannot scroll any further toward its end.
        return !recyclerView.canScrollVertically(1);
    }

    public void loadMoreComplete() {
        // Like every footer update in this class, this runs 100 ms later on the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                streamAdapter.loadFinished();
            }
        }, 100);
    }

    public void finishLoadMore(final boolean canLoadMore) {
        // true returns the footer to its finished state; false shows the adapter's error footer
        // with a null message.
        if (canLoadMore) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    streamAdapter.loadFinished();
                }
            }, 100);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    streamAdapter.showError((String) null);
                }
            }, 100);
        }
    }

    public void showLoadMoreMessage(final String msg) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                streamAdapter.showError(msg);
            }
        }, 100);
    }

    public void loadMoreStream() {
        // Requests the page after lastTipId. A page of at least 10 tips keeps paging on, moves the
        // cursor, caches the page and appends it.
        new HomeStreamService(this, new ResultCallback<List<DBAccountHomeStreamTip>>() {
            @Override
            public void onSuccess(List<DBAccountHomeStreamTip> tips) {
                // An empty or null page, or an error, turns paging off and shows the error footer.
                if (tips != null && tips.size() > 0) {
                    hasMore = tips.size() >= 10;
                    lastTipId = tips.get(tips.size() - 1).getTipId();
                    cache.saveStreamTips(tips, false);
                    streamAdapter.appendTips(tips);
                    finishLoadMore(true);
                } else {
                    finishLoadMore(false);
                    hasMore = false;
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                hasMore = false;
                finishLoadMore(false);
            }
        }).requestHomeStreams(lastTipId);
    }

    private void loadCachedStream() {
        List<DBAccountHomeStreamTip> tips = cache.getStreamTips();
        // Cached tips are shown straight away and set the paging cursor; the adapter is attached
        // only once.
        if (tips.size() > 0) {
            lastTipId = tips.get(tips.size() - 1).getTipId();
            showStreamView(refreshLayout);
            if (recyclerView.getAdapter() == null) {
                streamAdapter.attachTo(recyclerView);
                recyclerView.setAdapter(streamAdapter);
            }
            streamAdapter.setTips(tips, true);
        }

        // A refresh always follows 50 ms later, whether or not the cache held any tips.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    private void loadStage(final int stage) {
        // Return for any value above STAGE_PUSH_TOKEN; the chain stops after the push-token stage.
        if (stage > STAGE_PUSH_TOKEN) {
            return;
        }

        if (stage == STAGE_LOAD_ADS) {
            // If there is no banner, or it already holds adverts, the ad stage is skipped and the
            // chain goes straight on to the network check.
            if (viewFlowAdapter != null && !viewFlowAdapter.isLoaded()) {
                final List<DBValidAdvertHomeHero> cachedHeroList = cache.getAdvertHomeHeroes();
                // 加载首页广告
                ResultCallback<List<DBValidAdvertHomeHero>> callback = new ResultCallback<List<DBValidAdvertHomeHero>>() {
                    @Override
                    public void onSuccess(List<DBValidAdvertHomeHero> heroes) {
                        // The next stage starts before the banner is updated, so the network check
                        // runs while the adverts are still being applied.
                        loadStage(STAGE_CHECK_NETWORK);
                        if (viewFlowIndicatorContainer != null) {
                            // Page dots show only with more than one advert; a single advert hides
                            // them.
                            viewFlowIndicatorContainer.setVisibility(heroes != null && heroes.size() > 1 ? View.VISIBLE : View.GONE);
                        }
                        cache.saveAdvertHomeHeroes(heroes);
                        viewFlowAdapter.setAdverts(heroes);
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        // On failure the load time is recorded and the banner falls back to the
                        // adverts that were cached before the request.
                        loadStage(STAGE_CHECK_NETWORK);
                        lastLoadTime = System.currentTimeMillis();
                        if (viewFlowIndicatorContainer != null) {
                            viewFlowIndicatorContainer.setVisibility(cachedHeroList != null && cachedHeroList.size() > 1 ? View.VISIBLE : View.GONE);
                        }
                        viewFlowAdapter.setAdverts(cachedHeroList);
                    }
                };

                // The advert API feature decides which service fetches heroes; both report through
                // the same callback.
                if (AppUtils.isFeatureSupported(this, "api-advert-v1")) {
                    AdvertHomeHeroService service = new AdvertHomeHeroService(this, callback);
                    service.requestHeroes();
                } else {
                    new HomeHeroService(this, callback).requestHomeHero();
                }
            } else {
                loadStage(STAGE_CHECK_NETWORK);
            }
        } else if (stage == STAGE_CHECK_NETWORK) {
            // The stream request waits for this check.
            AppUtils.reportOfflinePlugins(this, new ThrowingBiConsumer<Boolean, String>() {
                @Override
                public void accept(Boolean success, String error) throws Exception {
                    if (success) {
                        loadStage(STAGE_LOAD_STREAM);
                    } else {
                        // A failed check stops the chain: no stream request and no token upload.
                        // It records the load time and shows the error.
                        lastLoadTime = System.currentTimeMillis();
                        showLoadError(error);
                    }
                }
            });
        } else if (stage == STAGE_LOAD_STREAM) { // 加载首页数据
            new HomepageStreamRequest(this, new ResultCallback<List<DBAccountHomeStreamTip>>() {
                @Override
                public void onSuccess(List<DBAccountHomeStreamTip> tips) {
                    // The push-token stage starts before the list is updated, whatever the
                    // outcome.
                    loadStage(STAGE_PUSH_TOKEN);
                    lastLoadTime = System.currentTimeMillis();
                    if (tips != null && tips.size() > 0) {
                        // A first page of at least 20 tips allows load-more; a shorter one turns
                        // paging off until the next refresh.
                        hasMore = tips.size() >= 20;
                        lastTipId = tips.get(tips.size() - 1).getTipId();
                        cache.saveStreamTips(tips, true);
                        showStreamView(refreshLayout);
                        if (recyclerView.getAdapter() == null) {
                            streamAdapter.attachTo(recyclerView);
                            recyclerView.setAdapter(streamAdapter);
                        }
                        streamAdapter.setTips(tips, false);
                    }

                    // Runs even when the server returns no tips, so the header always closes after
                    // a successful response.
                    setRefreshing(false);
                }

                @Override
                public void onError(int errorCode, String error) {
                    // On failure the token stage still runs, and paging stays off until a later
                    // refresh succeeds.
                    loadStage(STAGE_PUSH_TOKEN);
                    lastLoadTime = System.currentTimeMillis();
                    showLoadError(error);
                    hasMore = false;
                }
            }).requestStream();
        } else if (stage == STAGE_PUSH_TOKEN) { // 检查推送是否注册
            // Without a pusher or a non-empty device token nothing is sent; the server's reply is
            // ignored either way.
            IPusher pusher = MiDrive.getInstance(this).getPusher();
            if (pusher == null || TextUtils.isEmpty(pusher.getDeviceToken()))
                return;

            new DeviceTokenService(this, new ResultCallback<DeviceTokenResponse>() {
                @Override
                public void onSuccess(DeviceTokenResponse data) {
                }

                @Override
                public void onError(int errorCode, String error) {
                }
            }).updateDeviceToken(pusher.getDeviceToken());
        }
    }

    private void showLoadError(String msg) {
        // Resets the load-more footer, then picks the error form: a full error view when no tips
        // are shown, or a toast when tips already fill the list.
        streamAdapter.resetLoadMore();
        if (streamAdapter.getTipCount() == 0) {
            showErrorView(refreshLayout);
        } else {
            scheduleFailureMessage(msg);
        }
        setRefreshing(false);
    }

    private void scheduleFailureMessage(final String msg) {
        // The list stays as it is, so the failure is only toasted, after the same 100 ms delay as
        // the footer updates. An empty message falls back to net_error.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast(TextUtils.isEmpty(msg) ? getString(R.string.net_error) : msg);
            }
        }, 100);
    }

    private void showErrorView(PtrClassicFrameLayout frameLayout) {
        // Index 1 holds the current content view. If it is already the error scroll view nothing
        // changes; otherwise the old content is removed before the error view is added.
        if (frameLayout.getChildCount() == 2) {
            if (frameLayout.getChildAt(1) instanceof NestedScrollView) {
                return;
            } else {
                frameLayout.removeViewsInLayout(1, 1);
            }
        }

        // The error layout is inflated once and wrapped in a NestedScrollView that fills the
        // viewport, so an empty error screen can still be pulled to refresh.
        if (errorView == null) {
            errorView = getLayoutInflater().inflate(R.layout.activity_main_home_stream_neterr, null);
        }

        if (errorScrollView == null) {
            errorScrollView = new NestedScrollView(this);
            errorScrollView.setFillViewport(true);
        }
        if (errorScrollView.getChildCount() == 0) {
            errorScrollView.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (defaultLayoutParams == null) {
            defaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        frameLayout.addView(errorScrollView, defaultLayoutParams);
        // The frame's mContent field is set by reflection to the added view, so the frame's pull
        // checks and movement act on it rather than on the removed content.
        ReflectionUtils.setField(PtrFrameLayout.class.getName(), refreshLayout, "mContent", errorScrollView);
    }

    private void showStreamView(PtrClassicFrameLayout frameLayout) {
        if (frameLayout.getChildCount() == 2) {
            if (frameLayout.getChildAt(1) instanceof RecyclerView) {
                return;
            } else {
                frameLayout.removeViewsInLayout(1, 1);
            }
        }

        // The RecyclerView is built once on first use and re-added on later swaps, keeping its
        // layout manager and scroll listener.
        if (recyclerView == null) {
            recyclerView = new RecyclerView(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                    super.onScrollStateChanged(recyclerView, state);
                    // When scrolling comes to rest and canLoadMore passes, the loading footer
                    // appears before the next page is requested.
                    if (state == RecyclerView.SCROLL_STATE_IDLE) {
                        if (canLoadMore()) {
                            streamAdapter.showLoading();
                            loadMoreStream();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int i, int i2) {
                    super.onScrolled(recyclerView, i, i2);
                }
            });
        }

        if (defaultLayoutParams == null) {
            defaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        frameLayout.addView(recyclerView, defaultLayoutParams);
        // As in showErrorView, the frame's content field is pointed at the list so pulls act on
        // it.
        ReflectionUtils.setField(PtrFrameLayout.class.getName(), refreshLayout, "mContent", recyclerView);
    }

    private void openQRCode() {
        Intent intent = new Intent(this, QRCodeActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within exitIntervalMillis. For example, a press at 0 ms shows the
        // toast, and a second press at 1500 ms leaves; a second press at 2500 ms shows the toast
        // again and restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = new Date().getTime();
            if (currentTime - lastBackPressTime < exitIntervalMillis) {
                return super.onKeyDown(keyCode, event);
            } else {
                lastBackPressTime = currentTime;
                Toast.makeText(this, getString(R.string.app_exit_toast), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Click callback for shortcut items, shared by the single-row layout and the paged
     * ShortcutAdapter.
     */
    public interface OnShortcutClickListener {
        void onShortcutClick(View view, AppConfigs.ViewData data);
    }
}
