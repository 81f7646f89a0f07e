/*
 * Full-screen chooser that starts publishing. The photo and video buttons each pass a launch
 * action, with the write-storage permission, to requestPermissions. The photo action opens
 * LocalGalleryActivity in photo-picking mode, limited to 9, and the video action opens it in
 * video-picking mode; each then closes the chooser. The cancel button closes the chooser directly.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.ClickThrottle;

public class MyZonePublishDialogActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideTitleBar();
        setContentView(R.layout.activity_my_zone_publish);

        findViewById(R.id.p_photo).setOnClickListener(this);
        findViewById(R.id.p_video).setOnClickListener(this);
        findViewById(R.id.p_cancel).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Ignores taps that follow too quickly, so the gallery is not launched twice.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.p_photo) {
            requestPermissions(new ThrowingAction() {

                @Override
                public void run() throws Exception {
                    Intent galleryIntent = new Intent(MyZonePublishDialogActivity.this, LocalGalleryActivity.class);
                    galleryIntent.putExtra("myzone_pickPhoto", true);
                    galleryIntent.putExtra("pickPhotoLimit", 9);
                    startActivity(galleryIntent);
                    // Closes the chooser after starting the gallery so it does not stay
                    // underneath.
                    finish();
                }

            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (v.getId() == R.id.p_video) {
            requestPermissions(new ThrowingAction() {

                @Override
                public void run() throws Exception {
                    Intent galleryIntent = new Intent(MyZonePublishDialogActivity.this, LocalGalleryActivity.class);
                    galleryIntent.putExtra("myzone_pickVideo", true);
                    startActivity(galleryIntent);
                    finish();
                }

            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            finish();
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Every close path, including the ones after launching the gallery, plays the exit
        // animation.
        overridePendingTransition(0, R.anim.publish_out_top);
    }

    @Override
    public boolean isFullscreenMode() {
        return true;
    }
}
