/*
 * Plays one video, either from a url or from a local media item passed as JSON, in a player
 * fragment made by VideoPlayerFactory, with publish and delete buttons for local items. onCreate
 * reads state from the saved bundle or the intent, sets the title, binds views and then attaches
 * the player. Tapping the background flips controlsHidden, switching the window between fullscreen
 * with hidden bars and the normal layout. onOrientationChanged reuses the same show and hide
 * helpers but blocks toggling in landscape. topMargin and aboveMargin are measured once by
 * recordMargins and set the height of topPadding in every state.
 */
package com.mibetro.midrive.app.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.viewer.PositionProvider;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;

import java.io.File;

/**
 * Video player view
 *
 */
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener, VideoPlayerCallback {
    private final static String TAG = VideoPlayerActivity.class.getSimpleName();
    public static final String EXTRA_URL = "url";
    /**
     * Key shared by the intent extra and the saved state; its value is the media item serialized
     * as JSON.
     */
    public static final String EXTRA_MEDIA_ITEM = "loacl_mediaItem";
    private View buttonContainer;
    private View publishButton;
    private View deleteButton;
    private View divider;
    /**
     * Player fragment; set to null in onDestroy, which is why onBackPressed and onClick check it.
     */
    private PositionProvider player;
    private String url;
    private View playerBackground;
    private View topPadding;
    private View abovePadding;
    private View belowPadding;
    /**
     * Screen y position of topPadding, measured once by recordMargins.
     */
    private int topMargin;

    private DBLocalMediaItem mediaItem;
    private LocalMediaCache localMediaManager;


    @Override
    public void onCreate(final Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_video_player);
        String mediaStr = null;
        // Restore state if recreated, otherwise read the launching intent
        if (paramBundle != null) {
            topMargin = paramBundle.getInt("TopMargin", 0);
            aboveMargin = paramBundle.getInt("AboveMargin", 0);
            mediaStr = paramBundle.getString(EXTRA_MEDIA_ITEM);
            url = paramBundle.getString(EXTRA_URL);
        } else {
            mediaStr = getIntent().getStringExtra(EXTRA_MEDIA_ITEM);
            url = getIntent().getStringExtra(EXTRA_URL);
        }
        if (mediaStr != null) {
            mediaItem = JSON.parseObject(mediaStr, DBLocalMediaItem.class);
            if (mediaItem != null) {
                final String name = mediaItem.getName();
                // Strips the extension: clip.mp4 becomes clip, while .hidden, with its dot at
                // index 0, is kept whole.
                setTitle(name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name);
            }
        }

        localMediaManager = LocalMediaCache.getInstance(this);

        // A url, when present, overrides the item title with its last path segment minus the
        // extension.
        if (url != null) {
            int start = url.lastIndexOf("/") + 1;
            int end = url.lastIndexOf(".");
            setTitle(url.substring(start, end > start ? end : url.length()));
        }
        // Views are bound before initPlayer adds the player, because callbacks such as
        // onOrientationChanged and toggleControls use them.
        initViews();
        initPlayer();
    }


    /**
     * Prefers url; otherwise uses the item's path, or an empty string when that path is empty.
     * Without a url, mediaItem is expected to be set.
     */
    public String getVideoUrl() {
        if (TextUtils.isEmpty(url)) {
            // 差异化 添加本地视频播放
            return TextUtils.isEmpty(mediaItem.getPath()) ? "" : mediaItem.getPath();
        } else {
            return url;
        }
    }

    public void initViews() {

        topPadding = findViewById(R.id.top_padding);
        abovePadding = findViewById(R.id.above_padding);
        belowPadding = findViewById(R.id.below_padding);
        buttonContainer = findViewById(R.id.btn_container);
        divider = findViewById(R.id.btn_divide);
        publishButton = findViewById(R.id.publish);
        deleteButton = findViewById(R.id.delete);

        publishButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Publishing is offered only when AppUtils reports the user-center zone; the divider is
        // hidden along with it.
        if (!AppUtils.isZoneInUserCenter(this)) {
            divider.setVisibility(View.GONE);
            publishButton.setVisibility(View.GONE);
        }

        // Returning true for every touch keeps taps on the button bar from reaching views beneath
        // it, such as the toggling background.
        buttonContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // INVISIBLE rather than GONE keeps the bar's space in the layout when there is no local
        // item; showControlsView applies the same rule.
        if (mediaItem == null) {
            buttonContainer.setVisibility(View.INVISIBLE);
        }

        playerBackground = findViewById(R.id.video_player_background);
        // Starts transparent; hideControlsView and showControlsView fade it between 0 and 1.
        playerBackground.setAlpha(0);

        // Attach the click listener only after a short delay
        playerBackground.postDelayed(new Runnable() {
            @Override
            public void run() {
                playerBackground.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleControls();
                    }
                });
            }
        }, 500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only positive margins are stored; a missing key restores as 0, which lets recordMargins
        // measure again.
        outState.putString(EXTRA_MEDIA_ITEM, JSON.toJSONString(mediaItem));
        outState.putString(EXTRA_URL, url);

        if (topMargin > 0)
            outState.putInt("TopMargin", topMargin);
        if (aboveMargin > 0)
            outState.putInt("AboveMargin", aboveMargin);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super, so later back presses and clicks find no player.
        player = null;
    }

    public void initPlayer() {
        Logger.debug(TAG, getVideoUrl());
        player = VideoPlayerFactory.create();

        if (mediaItem != null) {
        	// HEVC decoding is enabled only for an explicit true, so a null flag counts as false;
        	// url-only playback leaves the player's default.
        	player.enableMediacodechevc(Boolean.TRUE.equals(mediaItem.getHevc()));
        }

        String mediaUrl = getVideoUrl();
        player.setMediaUrl(mediaUrl, null);
        player.setVideoPalyerActivity(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The player fragment fills the video_player container; commit schedules the transaction
        // instead of running it at once.
        transaction.replace(R.id.video_player, player);
        transaction.commit();
    }

    @Override
    public void onPlayerReady() {

    }

    @Override
    public void onEndReached() {
        finish();
    }

    @Override
    public void onEncounteredError() {
        // The user cannot cancel the dialog; 3 s later it is dismissed if still showing and the
        // activity finishes.
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.player_load_error));
        dialog.setCancelable(false);
        dialog.show();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            }
        }, 3000);
    }

    @Override
    public String getPlayerTitle(String mediaUrl) {
        // Returns the title set in onCreate, whatever mediaUrl is passed.
        return getTitle().toString();
    }

    @Override
    public boolean playNext() {
        // No playlist: there is never a next item.
        return false;
    }

    @Override
    public void onBackPressed() {
        // System back is consumed by player
        if (player != null && player.onBackPressed()) {
            return;
        }

        // With controls hidden, back first restores them; a second back leaves the screen.
        if (controlsHidden) {
            toggleControls();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * True while toggleControls has made the window fullscreen and hidden the title bar, system
     * bars and buttons.
     */
    private boolean controlsHidden;

    /**
     * Height of abovePadding, measured once; 0 means not measured yet.
     */
    private int aboveMargin;

    @Override
    public void onOrientationChanged(boolean portrate) {
        // Measures before the paddings change visibility, since recordMargins then hides
        // abovePadding and belowPadding.
        recordMargins();
        // Toggling works only in portrait; controlsHidden itself is not changed here.
        canToggleControls = portrate;
        if (portrate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // If controls were already hidden, the window stays fullscreen and only the padding
            // changes.
            if (!controlsHidden) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(attrs);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                showSystemUi();
                showTitleBar();
                showControlsView();
            }
            ViewGroup.LayoutParams paddingParams = topPadding.getLayoutParams();
            if (controlsHidden) {
                // Example: topMargin 75 and aboveMargin 300 give a height of 375 while hidden and
                // 300 while shown, adding the measured offset back once the bars are gone.
                paddingParams.height = topMargin + aboveMargin;
            } else {
                paddingParams.height = aboveMargin;
            }
            topPadding.setVisibility(View.VISIBLE);
            abovePadding.setVisibility(View.GONE);
            belowPadding.setVisibility(View.GONE);
            topPadding.setLayoutParams(paddingParams);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Landscape goes fullscreen with the same steps as hiding controls, but controlsHidden
            // keeps its value, so a later return to portrait restores the earlier state.
            if (!controlsHidden) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                hideSystemUi();
                hideTitleBar();
                hideControlsView();
            }
            // Landscape drops topPadding and shows the above and below paddings instead.
            topPadding.setVisibility(View.GONE);
            abovePadding.setVisibility(View.VISIBLE);
            belowPadding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.publish) {
            // Below API 18, publishing is refused with a toast.
            if (Build.VERSION.SDK_INT < 18) {
                showToast(getString(R.string.cant_open));
                return;
            }
            if (player != null) {
                // Paused so playback does not continue under the publish screen.
                player.pauseVideo();
            }
            PublishActivity.launchVideo(this, mediaItem);

        } else if (v.getId() == R.id.delete) {
            deleteMediaFile();
        }
    }

    private void deleteMediaFile() {
        if (mediaItem != null) {
            // The cache record is removed first; the file is deleted on a separate thread, so the
            // broadcast, toast and finish do not wait for it.
            localMediaManager.deleteLocalMediaItem(mediaItem);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(mediaItem.getPath());
                    if (file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            // Listeners receive the deleted item's name under the key fileName.
            Intent intent = new Intent("com.mibetro.midrive.app.ui.fragment.FragmentLocalGallery.delete.file");
            intent.putExtra("fileName", mediaItem.getName());
            broadcastManager.sendBroadcast(intent);
            showToast(getString(R.string.delete_success));
            finish();
        }
    }

    /**
     * Cleared in landscape and set again in portrait by onOrientationChanged.
     */
    private boolean canToggleControls = true;

    public void toggleControls() {

        // Ignored while in landscape.
        if (!canToggleControls)
            return;

        // Makes sure margins are known before the padding height is computed.
        recordMargins();

        controlsHidden = !controlsHidden;
        if (controlsHidden) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            hideSystemUi();
            hideTitleBar();
            hideControlsView();
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showSystemUi();
            showTitleBar();
            showControlsView();
        }

        ViewGroup.LayoutParams paddingParams = topPadding.getLayoutParams();
        if (controlsHidden) {
            paddingParams.height = topMargin + aboveMargin;
        } else {
            paddingParams.height = aboveMargin;
        }
        topPadding.setLayoutParams(paddingParams);
    }

    private void recordMargins() {
        // Measures only while aboveMargin is unset, so the values come from the first layout; a
        // measured height of 0 means the next call tries again.
        if (aboveMargin <= 0) {
            int[] location = new int[2];
            topPadding.getLocationOnScreen(location);
            topMargin = location[1];
            aboveMargin = abovePadding.getHeight();
        }

        // Hidden on every call; onOrientationChanged shows them again for landscape.
        abovePadding.setVisibility(View.GONE);
        belowPadding.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void hideSystemUi() {
        // Read-modify-write keeps the other visibility flags; IMMERSIVE_STICKY needs API 19, and
        // TargetApi only informs lint of that.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void showSystemUi() {
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void hideControlsView() {
        buttonContainer.setVisibility(View.GONE);
        // setAlpha sets the final value, because AlphaAnimation changes only how the view is
        // drawn, not its alpha.
        playerBackground.setAlpha(1);
        playerBackground.clearAnimation();
        // Fades the background in to opaque over 200 ms while the buttons disappear.
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        playerBackground.startAnimation(fadeIn);
    }

    public void showControlsView() {
        // Same rule as initViews: without a local item the bar keeps its space but stays hidden.
        if (mediaItem == null) {
            buttonContainer.setVisibility(View.INVISIBLE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
        }
        playerBackground.setAlpha(0);
        playerBackground.clearAnimation();
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200);
        playerBackground.startAnimation(fadeOut);
    }

}
