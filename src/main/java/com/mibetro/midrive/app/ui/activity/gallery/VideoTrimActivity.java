/*
 * Gets a video path either from its starting intent or from a gallery pick, then reads the clip's
 * metadata and first frame. On Done it copies the file, plus a JPEG of that frame, into a trim
 * folder in the cache and returns their paths with the clip's size and time range. onCreate and
 * onActivityResult both end in showClip, which closes the screen with a toast when the file cannot
 * be read. showClip installs the Done button, whose handler runs returnClip on a background task.
 * The fields file, videoStart and hevc are shared by all three steps.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The video trim screen, started by the action com.mibetro.midrive.action.video.trim with the
 * extras file, videoStart and hevc; without a file it first picks one through the gallery's
 * video.trim.pick mode. It shows the clip's first frame and length, and Done returns the whole clip,
 * copied next to its thumbnail in the app's cache: resultFile, resultFileThumb, isHevc, width,
 * height, startTime and endTime (videoStart plus the length).
 */
public class VideoTrimActivity extends BaseActivity {
    /**
     * Request code of the gallery pick; onActivityResult ignores results carrying any other code.
     */
    private static final int REQUEST_PICK = 1;

    private String file;
    private long videoStart;
    private boolean hevc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.video_trim_title));
        setContentView(R.layout.activity_video_trim);

        Intent intent = getIntent();
        file = intent.getStringExtra("file");
        // Without a videoStart extra the start time defaults to now, so endTime later becomes now
        // plus the clip length.
        videoStart = intent.getLongExtra("videoStart", System.currentTimeMillis());
        hevc = intent.getBooleanExtra("hevc", false);
        if (!TextUtils.isEmpty(file)) {
            showClip();
        } else if (savedInstanceState == null) {
            startActivityForResult(new Intent("com.mibetro.midrive.action.video.trim.pick", null, this, LocalGalleryActivity.class), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        // A cancelled pick, or one without data, closes this screen since there is nothing to
        // show.
        if (resultCode == RESULT_OK && data != null) {
            file = data.getStringExtra("file");
            videoStart = data.getLongExtra("videoStart", System.currentTimeMillis());
            hevc = data.getBooleanExtra("hevc", false);
            // The picked values are written back into this activity's intent, so a recreation
            // reads them in onCreate and goes straight to showClip instead of picking again.
            getIntent().putExtra("file", file).putExtra("videoStart", videoStart).putExtra("hevc", hevc);
            showClip();
        } else {
            finish();
        }
    }

    private void showClip() {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final Bitmap frame;
        final long duration;
        final int width;
        final int height;
        try {
            retriever.setDataSource(file);
            // Metadata comes back as strings; a missing key makes the parse throw, which the catch
            // below treats like an unreadable file.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // The frame at time 0 becomes both the preview and the saved thumbnail; a null frame
            // is turned into an exception so it takes the same failure path.
            frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                throw new IllegalArgumentException("no frame");
            }
            retriever.release();
        } catch (Exception e) {
            // A file that is not a readable video: nothing to trim.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            showToastDialog(getString(R.string.illegal_video));
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.trim_preview)).setImageBitmap(frame);
        // Converts milliseconds to mm:ss, truncating: 125500 ms gives 125 s, shown as 02:05.
        // Minutes are not capped at 59, so 3725 s shows as 62:05.
        long seconds = duration / 1000;
        ((TextView) findViewById(R.id.trim_duration)).setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        // The Done handler captures the values read above, so returnClip needs no second metadata
        // pass.
        setNextButton(getString(R.string.complete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnClip(frame, duration, width, height);
            }
        });
    }

    private void returnClip(final Bitmap frame, final long duration, final int width, final int height) {
        // Hiding the button first keeps a second tap from starting another copy.
        hideNextButton();
        showLoading();
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // Prefers the external cache and falls back to the internal cache when there is no
                // external one.
                File dir = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "trim");
                String name = new File(file).getName();
                // Files are named after the source, so returning the same video twice overwrites
                // the earlier copy and its thumbnail.
                File clip = new File(dir, name);
                File thumb = new File(dir, name + ".jpg");
                try {
                    dir.mkdirs();
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(clip)) {
                        byte[] buffer = new byte[64 * 1024];
                        // Copies in 64 KiB chunks until read reports the end of the file.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    try (OutputStream out = new FileOutputStream(thumb)) {
                        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while creating, copying or compressing yields null, which
                    // onPostExecute reports as unavailable storage.
                    return null;
                }
                // endTime is videoStart plus the duration in milliseconds, e.g. 1000000 + 125500 =
                // 1125500.
                return new Intent().putExtra("resultFile", clip.getPath()).putExtra("resultFileThumb", thumb.getPath())
                        .putExtra("isHevc", hevc).putExtra("width", width).putExtra("height", height)
                        .putExtra("startTime", videoStart).putExtra("endTime", videoStart + duration);
            }

            @Override
            protected void onPostExecute(Intent result) {
                // The screen finishes either way; on failure no result is set, so the caller
                // receives RESULT_CANCELED.
                hideLoadingDialog();
                if (result != null) {
                    setResult(RESULT_OK, result);
                } else {
                    showToastDialog(getString(R.string.download_storage_unavailable));
                }
                finish();
            }
        }.execute();
    }
}
