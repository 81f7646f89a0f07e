/*
 * Plays one video chosen for publishing inside a player fragment, and lets the user delete it. The
 * URL and HEVC flag come from saved state or the intent. initPlayer creates the player from the
 * factory, gives it the URL, the flag and this activity as callback, and places it in the
 * video_player container. The player calls back for fullscreen toggles, end of playback and
 * errors. In response the activity switches orientation and system bars, finishes, or shows a
 * dialog and finishes three seconds later. Deleting broadcasts the URL under the publish delete
 * action and closes the screen.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.StatusBarUtils;
import com.mibetro.midrive.viewer.PositionProvider;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;

public class PublishVideoViewerActivity extends BaseActivity implements View.OnClickListener, VideoPlayerCallback {

    private static final String TAG = "PublishVideoViewerActivity";
    public static final String KEY_URL = "url";
    public static final String KEY_HEVC = "hevc";
    
    /**
     * Player fragment. It is cleared in onDestroy, so a later onBackPressed skips it.
     */
    private PositionProvider player;

    /**
     * 地址
     */
    private String videoUrl;
    /**
     * Passed to the player's enableMediacodechevc; false when the extra is absent.
     */
    private boolean hevc;

    private View rootLayout;
    private TextView titleView;
    private View deleteButton;
    private View returnButton;

    /**
     * errorDialog and finishRunnable are kept so that onDestroy can dismiss the dialog and cancel
     * a pending finish.
     */
    private MessageDialog errorDialog;
    private Runnable finishRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_video_player);
        if (savedInstanceState != null) {
            videoUrl = savedInstanceState.getString(KEY_URL);
            hevc = savedInstanceState.getBoolean(KEY_HEVC);
        } else {
            videoUrl = getIntent().getStringExtra(KEY_URL);
            hevc = getIntent().getBooleanExtra(KEY_HEVC, false);
        }
        rootLayout = findViewById(R.id.root);

        // Status bar setup depends on the API level: black bar with the vendor light-mode helpers
        // on Lollipop and later, and a translucent bar with the theme background color on the root
        // on KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), false);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            }
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int color = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
            }
            rootLayout.setBackgroundColor(color);
        }


        // initViews runs before initPlayer; the player fragment then fills the video_player
        // container of the layout set above.
        hideTitleBar();
        initViews();

        initPlayer();
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        returnButton = findViewById(R.id.page_return);
        returnButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.page_del);
        deleteButton.setOnClickListener(this);

        // There is only one video, so the counter is fixed at "1/1", matching getPlayerTitle.
        titleView.setText("1/1");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_URL, videoUrl);
        outState.putBoolean(KEY_HEVC, hevc);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishRunnable != null) {
            // handler comes from BaseActivity. Removing the runnable stops an error-triggered
            // finish from running after destruction.
            handler.removeCallbacks(finishRunnable);
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        player = null;
    }

    public void initPlayer() {
        Logger.log(TAG, videoUrl);
        player = VideoPlayerFactory.create();
        player.enableMediacodechevc(hevc);
        player.setMediaUrl(videoUrl, null);
        player.setVideoPalyerActivity(this);
        // ft.replace places the player as a fragment. commit schedules the transaction, so the
        // fragment is attached after onCreate returns.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.video_player, player);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if (player != null) {
            // The player gets the back press first. When it reports the press handled, the
            // activity stays open.
            boolean handled = player.onBackPressed();
            if (handled) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onOrientationChanged(boolean fullscreen) {
        // fullscreen gives the current state, and the method switches to the other one. True
        // returns to portrait, clears the fullscreen and no-limits flags and shows the system
        // bars. False turns to landscape, sets both flags and hides the navigation bar.
        if (fullscreen) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
            //取消全屏设置
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setAttributes(attrs);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showSystemUi();
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
            //设置为全屏
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.getWindow().setAttributes(attrs);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            hideSystemUi();
        }
    }

    @Override
    public void onEndReached() {
        // End of playback closes the screen, since playNext never offers a next video.
        finish();
    }

    @Override
    public void onEncounteredError() {
        // The dialog can't be cancelled, so it stays up until the delayed finish closes the screen
        // 3000 ms later.
        MessageDialog dialog = new MessageDialog(this);
        errorDialog = dialog;
        dialog.setMessage(getString(R.string.player_load_error));
        dialog.setCancelable(false);
        dialog.show();
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        handler.postDelayed(finishRunnable, 3000);
    }

    public void hideSystemUi() {
        //for new api versions.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // Sticky immersive mode plus hidden navigation: a swipe shows the bars briefly and they
        // hide again.
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void showSystemUi() {
        //for new api versions.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // Clears only the two flags that hideSystemUi sets, leaving other visibility bits as they
        // were.
        uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.page_return) {
            onBackPressed();
        } else if (v.getId() == R.id.page_del) {
            // As in the other dialogs, cancel does nothing and only confirm runs deleteVideo.
            MessageDialog alertDialog = new MessageDialog(this);
            alertDialog.setMessage(getString(R.string.publish_delete_video_alert));
            alertDialog.setLeftButton(getString(R.string.cancel), null);
            alertDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteVideo();
                }
            });
            alertDialog.show();
        }
    }

    private void deleteVideo() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sends the URL in the "file" extra under the publish delete action, then closes the
        // screen right away.
        Intent intent = new Intent("com.mibetro.midrive.app.ui.activity.gallery.PublishActivity.delete.file");
        intent.putExtra("file", videoUrl);
        localBroadcastManager.sendBroadcast(intent);
        finish();
    }

    @Override
    public String getPlayerTitle(String url) {
        return "1/1";
    }

    @Override
    public boolean playNext() {
        // There is only one video, so there is never a next one to play.
        return false;
    }

    @Override
    public void onPlayerReady() {

    }
}
