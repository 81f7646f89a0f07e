/*
 * Records a short front-camera clip to the path given in the auth_live_path extra. When the
 * SurfaceView's surface is created, the camera opens and starts a portrait preview sized by
 * chooseOptimalSize. The start button unlocks the camera, builds a MediaRecorder on it and starts
 * a 7 s countdown. Stopping tears the recorder down, relocks the camera and swaps the start and
 * stop controls back; it happens through the countdown, surface destruction or reset. Buttons are
 * disabled on each switch and re-enabled by handler messages in onHandleMessage, so taps during
 * the switch do nothing.
 */
package com.mibetro.smartmirror.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.ui.View.AutoFitSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordLiveVideoActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = RecordLiveVideoActivity.class.getSimpleName();
    /**
     * Message codes for the base class handler: 1 re-enables the recording-screen buttons a second
     * after start, 2 re-enables the idle-screen buttons after a stop.
     */
    private static final int MSG_ENABLE_RECORDING_CONTROLS = 1;
    private static final int MSG_ENABLE_IDLE_CONTROLS = 2;
    private static final int MSG_RESERVED_3 = 3;//预留
    private AutoFitSurfaceView surfaceView;
    private MediaRecorder mediaRecorder;
    /**
     * True only between a successful mediaRecorder.start() and stopRecording; it gates the
     * teardown in stopRecording.
     */
    private boolean recording;
    private SurfaceHolder surfaceHolder;
    private TextView timeLeftText;
    private RecordCountdownTimer countdownTimer;
    private View stopContent;
    private ImageView exitRecordButton;
    private ImageView resetButton;
    private View startContent;
    private ImageView startButton;
    private ImageView exitButton;
    private Camera camera;
    /**
     * Passed to the recorder unchanged; getStringExtra gives null when the extra is absent.
     */
    private String outputPath;
    /**
     * The chosen camera size in the camera's unrotated orientation, reused as the recorder's video
     * size.
     */
    private Camera.Size previewSize;
    /**
     * Set once a preview has started; startRecording opens the camera itself only while this is
     * false.
     */
    private boolean previewStarted;
    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // Each case re-enables the pair of buttons that the matching start or stop disabled; other
        // codes change nothing here.
        switch (msg.what) {
            case MSG_ENABLE_RECORDING_CONTROLS:
                resetButton.setEnabled(true);
                exitRecordButton.setEnabled(true);
                break;
            case MSG_ENABLE_IDLE_CONTROLS:
                startButton.setEnabled(true);
                exitButton.setEnabled(true);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputPath = getIntent().getStringExtra("auth_live_path");
        setContentView(R.layout.sm_activity_record_live_video);
        hideTitleBar();
        setTitleBarStyle(false, Color.BLACK);
        initViews();
        // 7000 ms with 1000 ms ticks, one second longer than the recorder's 6000 ms maximum
        // duration, so the recorder reaches its limit before onFinish calls stopRecording.
        countdownTimer = new RecordCountdownTimer(7000,1000);
    }

    private void initViews() {
        surfaceView = (AutoFitSurfaceView)findViewById(R.id.record_surfaceView);
        timeLeftText = (TextView)findViewById(R.id.recorde_time_left);
        stopContent = findViewById(R.id.stop_recorde_content);
        exitRecordButton = (ImageView)findViewById(R.id.recorde_exit);
        resetButton = (ImageView)findViewById(R.id.recorde_reset);
        startContent = findViewById(R.id.start_recorde_content);
        startButton = (ImageView)findViewById(R.id.recorde_start);
        exitButton = (ImageView)findViewById(R.id.exit);
        exitButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        exitRecordButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setKeepScreenOn(true);
        // The camera's lifetime follows the surface: surfaceCreated opens it, surfaceDestroyed
        // stops any recording and releases it.
        surfaceHolder.addCallback(surfaceCallback);
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            openCamera();
            Logger.log(TAG,"surfaceCreated");

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Only logs; the preview is neither restarted nor resized on a surface change.
            Logger.log(TAG, "surfaceChanged   w ="+w+" h ="+h+"  mSurfaceView  w : "+surfaceView.getWidth()
                    +" --mSurfaceView h: "+surfaceView.getHeight());
            if (surfaceHolder.getSurface() == null) {
                return;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // stopRecording relocks the camera from the recorder before releaseCamera stops the
            // preview and frees it.
            stopRecording();
            releaseCamera();
            Logger.log(TAG,"surfaceDestroyed");
        }
    };

    private void openCamera() {

        // Any camera still held is released first, since Camera.open fails while the camera is in
        // use.
        if (camera != null) {
            releaseCamera();
        }
        try {
            // open throws RuntimeException when the camera is busy or absent; camera is then left
            // null and the toast below is shown.
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (RuntimeException e) {
            Log.d(TAG, "Error opening camera: " + e.getMessage());
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this,getString(R.string.sm_cant_opencamera),Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // Parameters are applied before startPreview, since the preview size is set inside
            // configureCameraPreview.
            configureCameraPreview();
            camera.startPreview();
            previewStarted = true;

        } catch (IOException e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
            // On an IOException previewStarted stays false, so the next startRecording calls
            // openCamera again.
            return;
        }



    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before stopPreview and release; camera is then null,
            // so a repeat call does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void configureCameraPreview() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.set("orientation", "portrait");
            camera.setDisplayOrientation(90);

            // 640x480 is the minimum target, compared against sizes the camera reports in its own
            // unrotated orientation.
            previewSize = chooseOptimalSize(params.getSupportedPreviewSizes(),640, 480);
            Logger.log(TAG,"--h "+previewSize.height +"-- w "+previewSize.width);
            // The display is rotated 90 degrees, so the surface takes the swapped size: a 640x480
            // camera size gives a 480x640 surface and aspect ratio.
            surfaceView.getHolder().setFixedSize(previewSize.height,previewSize.width);
            surfaceView.setAspectRatio(previewSize.height,previewSize.width);
            params.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(params);
        }
    }

    /**
     * Example with target 640x480: from 320x240, 640x480 and 1280x720 the last two qualify and
     * 640x480 wins on area; from only 320x240 and 352x288 it returns 352x288. An empty list makes
     * Collections.max throw NoSuchElementException.
     */
    private static Camera.Size chooseOptimalSize(List<Camera.Size> choices,
                                          int width, int height) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
        List<Camera.Size> notBigEnough = new ArrayList<Camera.Size>();
        for (int i = 0; i < choices.size(); i++) {
            Logger.log(TAG,"----"+choices.get(i).height+"--"+choices.get(i).width+"  "+height+" "+width);

            // Each side must reach the target separately; 800x400 fails on height and lands in
            // notBigEnough even though its area is larger.
            if (choices.get(i).height >= height &&
                    choices.get(i).width >= width) {
                bigEnough.add(choices.get(i));
            } else {
                notBigEnough.add(choices.get(i));
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        } else {
            Logger.log(TAG,"Couldn't find any suitable video size");
            return Collections.max(notBigEnough, new SizeComparator());
        }
    }


    private void prepareRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        // setCamera needs the camera unlocked, which startRecording does just before calling this
        // method.
        mediaRecorder.setCamera(camera);
        mediaRecorder.setOnErrorListener(errorListener);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        // The setters follow MediaRecorder's required order of sources, output format, encoders
        // and settings, then output file; reordering them throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioChannels(2);//立体声
        //设置本次录制视频的最大时长 设置后秒后自动关闭录制
        mediaRecorder.setMaxDuration(6000);
        mediaRecorder.setMaxFileSize(943718L);
        // The 480P profile supplies only the frame rate; the video bit rate is fixed at 1024 *
        // 1024 = 1048576 bits per second, and the size comes from previewSize.
        CamcorderProfile mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        mediaRecorder.setAudioEncodingBitRate(44100);
        Log.d("add mProfile ","  mProfile.videoFrameRate "+mProfile.videoFrameRate+"\n  mProfile.videoBitRate "+mProfile.videoBitRate+
                "\n  mProfile.videoCodec "+mProfile.videoCodec+"\n  mProfile.videoFrameHeight "+mProfile.videoFrameHeight+"\n  mProfile.videoFrameWidth "+mProfile.videoFrameWidth+
                "\n  mProfile.quality "+mProfile.quality+"\n  mProfile.duration "+mProfile.duration+"\n  mProfile.fileFormat "+mProfile.fileFormat);
        mediaRecorder.setVideoEncodingBitRate(1024 * 1024);

        mediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);
        // The MP4 is tagged so players rotate the frames by 270 degrees on playback.
        mediaRecorder.setOrientationHint(270);
        // Uses the unrotated preview size, matching the frames the camera delivers.
        mediaRecorder.setVideoSize(previewSize.width,previewSize.height);
        mediaRecorder.setOutputFile(outputPath);
    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder recorder, int i, int i1) {
            // On an error the recorder is only reset; recording stays true, so stopRecording still
            // runs its teardown and ignores the failing stop().
            try {
                if (mediaRecorder != null)
                    mediaRecorder.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void startRecording() {
        // The preview is opened on demand if it never started, and nothing happens when the camera
        // still cannot be opened.
        if (!previewStarted) {
            openCamera();
        }
        if (camera == null) {
            return;
        }
        // unlock hands the camera to the recorder; the catch block relocks it if prepare or start
        // fails.
        camera.unlock();
        prepareRecorder();
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            recording = true;
            // The countdown and control swap happen only after start() succeeds.
            countdownTimer.start();
            timeLeftText.setText("");
            startContent.setVisibility(View.GONE);
            exitButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            stopContent.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            exitRecordButton.setVisibility(View.VISIBLE);
            // The new buttons stay disabled until MSG_ENABLE_RECORDING_CONTROLS arrives 1000 ms
            // later.
            exitRecordButton.setEnabled(false);
            resetButton.setEnabled(false);
            handler.sendEmptyMessageDelayed(MSG_ENABLE_RECORDING_CONTROLS,1000);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the recorder is reset, released and dropped while recording stays false,
            // so stopRecording skips the teardown.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            Toast.makeText(this,getString(R.string.sm_cant_opencamera),Toast.LENGTH_SHORT).show();
        }
    }

    public void stopRecording(){
        if(recording && mediaRecorder != null) {
            // The error listener and preview display are detached first, so errors during teardown
            // do not reach errorListener.
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setPreviewDisplay(null);

            try {
                // stop() can throw, for example when no valid data was recorded; the exception is
                // ignored and teardown continues.
                mediaRecorder.stop();
            } catch (Exception e) {
                // ignored
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            recording = false;
            countdownTimer.cancel();
            timeLeftText.setText("");
            startContent.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.VISIBLE);
            // The idle buttons are disabled and MSG_ENABLE_IDLE_CONTROLS is queued with no delay,
            // so they come back on the handler's next pass.
            startButton.setEnabled(false);
            exitButton.setEnabled(false);
            stopContent.setVisibility(View.GONE);
            resetButton.setVisibility(View.INVISIBLE);
            exitRecordButton.setVisibility(View.INVISIBLE);
            handler.sendEmptyMessage(MSG_ENABLE_IDLE_CONTROLS);
            // A stop within the first second finds the enable message still pending; it is dropped
            // and those buttons are enabled directly.
            if(handler.hasMessages(MSG_ENABLE_RECORDING_CONTROLS)){
                handler.removeMessages(MSG_ENABLE_RECORDING_CONTROLS);
                exitRecordButton.setEnabled(true);
                resetButton.setEnabled(true);
            }
        }
        // Runs even when not recording; the camera may already be released (onDestroy).
        if (camera != null) {
            camera.lock();
        }
    }

    private void resetRecording(){
        // Closes without setting a result, unlike the countdown's onFinish, which returns
        // RESULT_OK.
        finish();
        stopRecording();
    }

    @Override
    public void onClick(View view) {
        // Both exit buttons finish with no result set.
        if(view.getId() == R.id.exit){
            finish();
        }else if(view.getId() == R.id.recorde_start){
            startRecording();
        }else if(view.getId() == R.id.recorde_exit){
            finish();
        }else if(view.getId() == R.id.recorde_reset){
            resetRecording();
        }
    }

  @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending enable messages are removed so none arrives after destroy; releaseCamera does
        // nothing if surfaceDestroyed already freed the camera.
        handler.removeMessages(MSG_ENABLE_IDLE_CONTROLS);
        handler.removeMessages(MSG_ENABLE_RECORDING_CONTROLS);
      releaseCamera();
    }

    static class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size size1, Camera.Size size2) {
            // Areas are multiplied as long so width times height cannot overflow int; signum turns
            // the difference into -1, 0 or 1.
            return Long.signum((long) size1.width * size1.height -
                    (long) size2.width * size2.height);
        }
    }

    /**
     * Updates the remaining-seconds label on each tick and ends the take when time runs out.
     */
    class RecordCountdownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Stops the take, reports RESULT_OK and closes; this is the only path here that sets a
            // result.
            stopRecording();
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Logger.log(TAG,"time task start  "+millisUntilFinished);
            // Whole seconds by truncation: 6400 ms left displays 6.
            timeLeftText.setText(getString(R.string.sm_recorde_left_time,(int)(millisUntilFinished/1000)));
        }
    }
}
