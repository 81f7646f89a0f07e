/*
 * Hosts a barcode-scanning camera preview as a support Fragment and passes decoded text to a
 * CaptureCallback. onCreate locks the activity orientation and records screen size and landscape
 * state in public static fields. onCreateView initialises CameraManager, reads its framing
 * rectangle to lay out the corner overlay, and registers a connectivity receiver. The camera opens
 * in initCamera once the preview surface exists, either straight from onResume or from
 * surfaceCreated, and a CaptureActivityHandler then drives decoding until handleDecode reports a
 * result. Pausing, or losing the network, quits that handler and closes the camera driver;
 * regaining the network reopens it only while the fragment is resumed.
 */
package com.brareza.zxing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.brareza.zxing.camera.CameraManager;
import com.brareza.zxing.decoding.CaptureActivityHandler;
import com.brareza.zxing.decoding.InactivityTimer;
import com.brareza.zxing.util.DeviceUtils;
import com.brareza.zxing.util.LogUtils;
import com.brareza.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements SurfaceHolder.Callback so that the preview surface's lifecycle decides when the
 * camera can be opened; see doResume and surfaceCreated.
 */
public class CaptureFragment extends Fragment implements SurfaceHolder.Callback {
    public static final String TAG = "b";

    private static final long VIBRATE_DURATION = 200L;//震动消息的持续时间，毫秒
    private static final float BEEP_VOLUME = 0.10f;//设置提示声音的音量 0.0是静音,1.0是最大

    /**
     * Static, so one value is shared by every instance; initScreenMetrics sets it from the
     * orientation the activity requested, and the orientation listener reads it to choose display
     * angles.
     */
    public static boolean isLandscape = false;
    /**
     * Screen size in pixels recorded by initScreenMetrics; in landscape the display's width and
     * height may be swapped here, see the example there.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int densityDpi;

    /**
     * True between surfaceCreated and surfaceDestroyed; tells doResume whether the camera can be
     * opened at once or must wait for the surface callback.
     */
    private boolean hasSurface = false;
    private InactivityTimer inactivityTimer;
    private MediaPlayer beepPlayer;//提示声音播放器
    private boolean playBeep = false;
    /**
     * Stays false until the first doResume completes, so a decode reported before then does not
     * vibrate.
     */
    private boolean shouldVibrate = false;
    /**
     * Rewinds the player after each play so the same clip starts again from the beginning next
     * time.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
    private Vector<BarcodeFormat> decodeFormats;
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    private String characterSet;
    private OrientationListener orientationListener;//屏幕方向改变监听器

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    private FrameLayout cornerBlueLayout;
    private Rect framingRect;
    private View viewfinderBlock;
    private CaptureCallback captureCallback;
    private TextView scanInfoView;
    private View rootView;
    private TextView noInternetText;
    private String scanInfo;

    /**
     * Last decoded text, kept across decodes rather than cleared.
     */
    private String resultText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The orientation must be requested before initScreenMetrics, which reads
        // getRequestedOrientation to decide isLandscape.
        setActivityOrientation(getActivity());//设置Activity方向固定
        initScreenMetrics();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.capture, container, false);
        initComponents(rootView);
        return rootView;
    }

    /**
     * Only a reference is kept; every use below checks for null, so a fragment without a callback
     * still scans but reports nothing.
     */
    public void setCaptureCallback(CaptureCallback l) {
        this.captureCallback = l;
    }

    /**
     * @param delayMS 恢复扫描的等待时间
     */
    public void restartPreviewAfterDelay(long delayMS) {
        // The handler is null while paused or after its construction failed, and then the request
        // is dropped rather than queued; otherwise a restart_preview message reaches the decoding
        // handler after delayMS milliseconds.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    private void initComponents(View rootView) {
        // Order matters: bindViews reads framingRect, which initCameraManager fetches from the
        // freshly initialised CameraManager.
        initCameraManager();// 初始化 CameraManager
        bindViews(rootView);
        initInactivityTimer();
        registerNetworkReceiver();
    }

    private void bindViews(View rootView) {
        viewfinderView = (ViewfinderView) rootView.findViewById(R.id.viewfinder_view);
        viewfinderBlock = rootView.findViewById(R.id.viewfinder_view_block);
        noInternetText = (TextView) rootView.findViewById(R.id.no_internet_tv);
        cornerBlueLayout = (FrameLayout) rootView.findViewById(R.id.corner_blue);
        scanInfoView = (TextView) rootView.findViewById(R.id.scan_info);

        // Sizes the corner overlay so that its padded content lines up with the framing rectangle,
        // with 16 px to spare. Example: left 100, top 200, right 500 gives a 516 x 616 layout
        // (height 200 + 400 + 16, the rectangle's width serving as a square side) and padding of
        // 84 left and 184 top.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(framingRect.right + 16,
                framingRect.top + framingRect.right - framingRect.left + 16);
        cornerBlueLayout.setLayoutParams(params);
        cornerBlueLayout.setPadding(framingRect.left - 16, framingRect.top - 16, 0, 0);
        LogUtils.log("==rect=右侧===" + framingRect.right + "==rect=左侧===" + framingRect.left + "==rect=顶部==="
                + framingRect.top + "==rect=底部===" + framingRect.bottom);
        // Applies text given to setScanInfo before the view existed.
        if (!TextUtils.isEmpty(scanInfo)) {
            scanInfoView.setText(scanInfo);
            scanInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Can be called before the view is inflated: the text is stored and bindViews shows it later;
     * afterwards it updates the view directly.
     */
    public void setScanInfo(String scanInfo) {
        this.scanInfo = scanInfo;
        if (scanInfoView != null) {
            scanInfoView.setText(scanInfo);
            scanInfoView.setVisibility(View.VISIBLE);
        }
    }

    private void initCameraManager() {
        CameraManager.init(getActivity().getApplicationContext());
        // Read once per view creation, so the overlay layout does not follow later changes to the
        // framing rectangle.
        framingRect = CameraManager.get().getFramingRect();
    }

    private void initInactivityTimer() {
        inactivityTimer = new InactivityTimer(getActivity());
        // Starts without a surface, so the first doResume on a newly inflated view waits for
        // surfaceCreated.
        this.hasSurface = false;
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the host activity rather than the fragment, so it is unregistered through
        // getActivity() in onDestroy; it stays active across pauses.
        getActivity().registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    private void initScreenMetrics() {
        // Which requested-orientation constant counts as landscape depends on
        // DeviceUtils.useSensorOrientation, matching the constant setActivityOrientation chose for
        // the same device.
        if (!DeviceUtils.useSensorOrientation()) {
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                LogUtils.log("====CaptureActicity=======isLandSpace=true===");
                isLandscape = true;
            } else {
                LogUtils.log("====CaptureActicity=======isLandSpace=false===");
                isLandscape = false;
            }

        } else {
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                LogUtils.log("====CaptureActicity=======isLandSpace=true===");
                isLandscape = true;
            } else {
                LogUtils.log("====CaptureActicity=======isLandSpace=false===");
                isLandscape = false;
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();

        if (DeviceUtils.needsOrientationListener(getContext())) {
            orientationListener = new OrientationListener(getActivity());
        }

        // The pixel sizes below come from the default display of the activity's window manager.
        Display mDisplay = getActivity().getWindowManager().getDefaultDisplay();
        mDisplay.getMetrics(dm);
        screenHeight = 0;
        screenWidth = 0;
        // Without an orientation listener, landscape simply swaps the display's width and height.
        // Example: a landscape activity on a display reporting 1080 x 1920 yields screenWidth 1920
        // and screenHeight 1080.
        if (!DeviceUtils.needsOrientationListener(getContext())) {
            if (!isLandscape) {
                    screenWidth = dm.widthPixels;
                    screenHeight = dm.heightPixels;
            } else {//横屏
                    screenHeight = dm.widthPixels;
                    screenWidth = dm.heightPixels;
            }
        } else {
            // With a listener, a portrait activity keeps the display's width and height as
            // reported in either configuration, while a landscape activity swaps them only while
            // the configuration is still portrait.
            if (!isLandscape) {//activity竖屏下
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//手机当前是竖着的
                    screenWidth = dm.widthPixels;
                    screenHeight = dm.heightPixels;
                } else {//横着
                    screenHeight = dm.heightPixels;
                    screenWidth = dm.widthPixels;
                }
            } else {//横屏扫描效果
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenHeight = dm.widthPixels;
                    screenWidth = dm.heightPixels;
                } else {
                    screenWidth = dm.widthPixels;
                    screenHeight = dm.heightPixels;
                }
            }
        }
        densityDpi = dm.densityDpi;
        LogUtils.log("=====宽====Wt:====" + screenWidth + ",=====高=====ht:===" + screenHeight);
        LogUtils.log("=======dm.widthPixels:====" + dm.widthPixels + ",====dm.heightPixels===" + dm.heightPixels);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume:hasSurface:" + hasSurface);
        super.onResume();
        // The listener is enabled before doResume so rotations are tracked from the moment the
        // camera may open.
        if (orientationListener != null) {
            orientationListener.enable();
        }
        doResume();
    }

    private void doResume() {
        LogUtils.debug(TAG, "#doResume#");
        SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, the camera opens now; otherwise this fragment
        // registers as the callback and surfaceCreated opens it.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Camera previews on platform versions before 3.0 need this buffer type; later
            // versions set it automatically and ignore the call.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Cleared before any handler is built, so each resume passes null formats and a null
        // character set to CaptureActivityHandler.
        decodeFormats = null;
        characterSet = null;
        playBeep = true;

        AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep flag off.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        onCameraReady();
        shouldVibrate = true;
    }

    @Override
    public void onPause() {
        LogUtils.debug(TAG, "onPause:handler:" + handler);
        super.onPause();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        doPause();
    }


    private void doPause() {
        LogUtils.debug(TAG, "#onPause#");
        // The decoding handler is quit before the camera driver closes, and nulled so the next
        // initCamera builds a new one instead of keeping a stopped one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onStop() {
        LogUtils.debug(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(TAG, "onDestroy");
        // Releases what initComponents set up in onCreateView; the network receiver stays
        // registered until here, across pauses.
        inactivityTimer.shutdown();
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    /**
     * 打开相机并创建解码处理器
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        LogUtils.debug(TAG, "initCamera:handler:" + handler);
        try {
            // Any exception from opening the driver is reported through onCameraError and finishes
            // the host activity before a handler is created.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            if (captureCallback != null) {
                captureCallback.onCameraError(ioe);
            }
            getActivity().finish();
            return;
        } catch (RuntimeException e) {
            if (captureCallback != null) {
                captureCallback.onCameraError(e);
            }
            getActivity().finish();
            return;
        } catch (Exception e) {
            if (captureCallback != null) {
                captureCallback.onCameraError(e);
            }
            getActivity().finish();
            return;
        }
        // Only one handler exists at a time. A construction failure goes to onCameraCheckError
        // but, unlike an open failure, leaves the activity running with handler still null.
        if (handler == null) {
            try {
                handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
            } catch (Exception e) {
                if (captureCallback != null) {
                    captureCallback.onCameraCheckError(e);
                }
                e.printStackTrace();
            }
        }
    }

    private void onCameraReady() {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtils.debug(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.debug(TAG, "surfaceCreated:hasSurface:" + hasSurface);
        // The flag makes only the first surfaceCreated since the last surfaceDestroyed open the
        // camera.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

        // With no network, onNetworkUnavailable closes the camera that was just opened, so
        // scanning begins only once connectivity is present.
        if (!DeviceUtils.isNetworkAvailable(getContext())) {
            onNetworkUnavailable();
            return;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.debug(TAG, "surfaceDestroyed");
        // The next doResume then waits for a fresh surfaceCreated instead of opening the camera.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns null while paused or before initCamera succeeds, so callers posting messages must
     * check.
     */
    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * 处理解码结果并交给回调
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        LogUtils.debug(TAG, "handleDecode");
        // Each decode is reported to the inactivity timer before the result is handed on.
        inactivityTimer.onActivity();
        vibrate();
        // A null rawResult leaves resultText unchanged, so the callback then receives the previous
        // decode's text, or null before any decode.
        if (rawResult != null) {
            resultText = rawResult.getText();
        }

        LogUtils.debug(TAG, "PRCode##url:" + resultText);
        if (captureCallback != null) {
            captureCallback.onDecodeResult(resultText, barcode);
        }
    }

    /**
     * Vibrate to mark something
     */
    private void vibrate() {
        // shouldVibrate is set only at the end of doResume, so vibration happens only for decodes
        // after a resume.
        if (shouldVibrate) {//如果允许震动
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);//震动200
        }
    }

    /**
     * @param activity 获取二维码扫描的界面
     */
    public void setActivityOrientation(Activity activity) {
        // getScreenOrientation returns a Configuration constant whose portrait value, 1, equals
        // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so this branch means the display's natural
        // orientation is portrait. The sensor variants still allow a 180-degree flip within the
        // chosen orientation.
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getScreenOrientation(activity)) {
            if (DeviceUtils.useSensorOrientation()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (DeviceUtils.useSensorOrientation()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * @return 获取当前屏幕方向
     */

    public int getScreenOrientation(Context context) {
        // Combines rotation with the current configuration to find the display's natural
        // orientation: landscape at rotation 0 or 180, or portrait at 90 or 270, means naturally
        // landscape. Example: a phone at rotation 90 showing landscape gives false and returns
        // PORTRAIT; a tablet at rotation 0 showing landscape returns LANDSCAPE.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        boolean isOrientationLandscape = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        //Configuration.ORIENTATION_LANDSCAPE==2 Configuration.ORIENTATION_PORTRAIT ==1
        return isOrientationLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }


    /**
     * Created with the fragment instance and registered in onCreateView, so it exists before any
     * broadcast arrives.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A connectivity loss fully pauses the camera pipeline. A connectivity gain resumes it
            // only while the fragment itself is resumed.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Network state is queried fresh from the system on every broadcast before
                // choosing between resume and pause.
                updateNetworkInfo();
                refreshNetworkState();
            }
        }
    };

    private void updateNetworkInfo() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    private void refreshNetworkState() {
        // A null active network means no connection at all and is treated as unavailable.
        if (networkInfo != null && networkInfo.isAvailable()) {
            onNetworkAvailable();
        } else {
            onNetworkUnavailable();
        }
    }

    private void onNetworkAvailable() {
        // The notice is hidden even while paused; only the camera restart waits for isResumed,
        // leaving onResume to reopen the camera in that case.
        if (noInternetText != null) {
            noInternetText.setVisibility(View.GONE);
        }
        if (!isResumed()) {
            return;
        }
        if (orientationListener != null) {
            orientationListener.enable();
        }
        doResume();
    }

    private void onNetworkUnavailable() {
        if (noInternetText != null) {
            // Unlike onNetworkAvailable, this runs in any lifecycle state; doPause skips the
            // handler step when it is already null, but still closes the driver.
            noInternetText.setVisibility(View.VISIBLE);
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        doPause();
    }

    /**
     * Last bucketed angle reported by the listener: 0, 90, 180 or 270.
     */
    private int currentOrientation = 0;
    /**
     * Angle the preview was last corrected for; starts at 0, the upright portrait position.
     */
    private int tempOrientation = 0;

    /**
     * 屏幕方向监听器
     */
    class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int newOrientation = 0;
            if (orientation == ORIENTATION_UNKNOWN) return;  //手机平放时，检测不到有效的角度
            //只检测是否有四个角度的改变
            if (orientation > 350 || orientation < 10) {
                //0度：手机默认竖屏状态（home键在正下方）
                newOrientation = 0;
            } else if (orientation > 80 && orientation < 100) {
                //90度：手机顺时针旋转90度横屏（home建在左侧）
                newOrientation = 90;
            } else if (orientation > 170 && orientation < 190) {
                //180度：手机倒置90度（home建在正上方）
                newOrientation = 180;
            } else if (orientation > 260 && orientation < 280) {
                //270度：手机逆时针旋转90度横屏（home键在右侧）
                newOrientation = 270;
            } else {
                // Angles 10 or more degrees away from a right angle are ignored, so the bucket
                // holds steady near the boundaries. Example: 85 maps to 90, while 45 returns
                // without any change.
                return;
            }
            currentOrientation = newOrientation;
            // Only a change of bucket touches the camera; repeated angles in the same bucket only
            // log.
            if (currentOrientation != tempOrientation) {
                LogUtils.log("===被旋转了=====" + currentOrientation);
                if (CameraManager.getCamera() != null) {
                    // The preview is stopped around setDisplayOrientation, which older platform
                    // versions require, and restarted at the end.
                    CameraManager.getCamera().stopPreview();
              /*
              * 按手机新的方向和上一次的方向校正相机预览的显示角度
              */
                    if (isLandscape) {
                        // Landscape activity: moving from 180 to 90 or 270 sets 180, and moving
                        // from 180 to 0 sets 0; from any other start, reaching 90 or 270 sets 0,
                        // and reaching 0 or 180 sets that angle.
                        if (tempOrientation == 180) {
                            if (tempOrientation - currentOrientation == 90 || (currentOrientation - tempOrientation) == 90) {
                                CameraManager.getCamera().setDisplayOrientation(180);
                            } else {
                                CameraManager.getCamera().setDisplayOrientation(currentOrientation);
                            }
                        } else if (currentOrientation == 270) {
                            CameraManager.getCamera().setDisplayOrientation(0);
                        } else if (currentOrientation == 90) {
                            CameraManager.getCamera().setDisplayOrientation(0);
                        } else {
                            CameraManager.getCamera().setDisplayOrientation(currentOrientation);
                        }
                    } else {
                        // Portrait activity: from 90 or 270, reaching 0 sets 90 (90 - 0 is 90 and
                        // 270 - 0 is 270) and reaching 180 sets 270; from 180, reaching 90 or 270
                        // sets 270; from 0, reaching 90 or 270 sets 90 and reaching 180 sets 0.
                        // Moves from 90 to 270, from 270 to 90 and from 180 to 0 leave the angle
                        // unchanged.
                        if (tempOrientation == 90 || tempOrientation == 270) {
                            if (currentOrientation == 0) {
                                if (tempOrientation - currentOrientation == 90 || (tempOrientation - currentOrientation) == 270) {
                                    CameraManager.getCamera().setDisplayOrientation(90);
                                }
                            } else if (currentOrientation == 180) {
                                CameraManager.getCamera().setDisplayOrientation(270);
                            }
                        } else if (tempOrientation == 180) {
                            if (currentOrientation == 90 || currentOrientation == 270) {
                                CameraManager.getCamera().setDisplayOrientation(270);
                            }
                        } else if (currentOrientation == 270) {
                            CameraManager.getCamera().setDisplayOrientation(90);
                        } else if (currentOrientation == 90) {
                            CameraManager.getCamera().setDisplayOrientation(90);
                        } else if (currentOrientation == 180 || currentOrientation == 0) {
                            CameraManager.getCamera().setDisplayOrientation(0);
                        } else {
                            CameraManager.getCamera().setDisplayOrientation(currentOrientation);
                        }
                    }
                    CameraManager.getCamera().startPreview();
                }
                // Recorded even when no camera exists, so the next correction starts from this
                // angle.
                tempOrientation = currentOrientation;
            }
            LogUtils.log("===onOrientationChanged:===" + newOrientation);
            LogUtils.log("===tempOrientation:===" + tempOrientation);
            LogUtils.log("===当前旋转角度====currentOrientation:===" + currentOrientation);
        }
    }
}
