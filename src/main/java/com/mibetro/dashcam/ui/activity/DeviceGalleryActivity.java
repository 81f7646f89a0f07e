/*
 * Lists a device's gallery and ties playback to the screen's lifecycle through a presenter picked
 * by platform name. onResume starts playback, onPause pauses it, and onDestroy and a back press
 * stop it.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.adapter.GalleryAdapter;
import com.mibetro.dashcam.ui.presenter.PlaybackPresenter;
import com.mibetro.dashcam.ui.presenter.impl.DeviceGalleryPresenter;
import com.mibetro.dashcam.ui.presenter.impl.GalleryPresenter;

public class DeviceGalleryActivity extends BaseDeviceActivity {

    private static final String TAG = "DeviceGalleryActivity";

    private RecyclerView galleryList;
    private GalleryAdapter galleryAdapter;
    private PlaybackPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_device_gallery);
        setTitle(getString(R.string.gallery));
        // Here initViews only builds the list and picks the presenter.
        initViews();
    }


    private void initViews() {
        galleryList = (RecyclerView) findViewById(R.id.gallery_list);
        galleryList.setLayoutManager(new LinearLayoutManager(this));
        galleryList.setHasFixedSize(true);
        galleryAdapter = new GalleryAdapter(this);
        galleryList.setAdapter(galleryAdapter);
        // These four platform names use DeviceGalleryPresenter; any other, including a null
        // platform, uses GalleryPresenter. Both get the same adapter.
        if (("MAIHisiDashCam".equals(getPlatform()))
                || ("MAIHisiMirrorDashCam".equals(getPlatform()))
                || ("MAIHisiDashCam2".equals(getPlatform()))
                || ("MAIStreamMediaDashCam".equals(getPlatform()))) {
            presenter = new DeviceGalleryPresenter(this, galleryAdapter);
        } else {
            presenter = new GalleryPresenter(this, galleryAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.stopPlayback();
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first. Playback is stopped here and again in onDestroy, so
        // stopPlayback runs twice on a back press.
        super.onBackPressed();
        presenter.stopPlayback();
    }

}
