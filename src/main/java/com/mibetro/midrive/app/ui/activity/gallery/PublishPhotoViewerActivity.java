/*
 * Full-screen pager over a list of images. It is opened either with local paths, which can be
 * deleted, or with a JSON list of feed pictures, which can be saved to storage on long press.
 * onCreate reads the list, index and JSON from saved state or the intent, and turns the JSON into
 * feedPics plus a matching fileList of origin URLs. It then builds the pager, and the position
 * field and the "n/total" title follow page changes. Deleting broadcasts the path locally, shrinks
 * fileList and rebuilds the pages. Saving requests the storage write permission, then downloads
 * the current feed picture with a downloader that is built on first use.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.FeedPic;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.view.PhotoViewPager;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.StatusBarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PublishPhotoViewerActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The same three keys are used to read the intent and to save and restore state.
     */
    public static final String KEY_FILE_LIST = "file_list";
    public static final String KEY_FEED_PIC_LIST = "feed_pic_list";
    public static final String KEY_FILE_POS = "file_pos";

    /**
     * Paths or URLs shown by the pager, indexed like its pages. In feed mode the list is rebuilt
     * from feedPics, so index i of both lists names the same picture.
     */
    private ArrayList<String> fileList;
    /**
     * Non-null only in feed mode. It turns the delete button off and long-press saving on.
     */
    private List<FeedPic> feedPics;
    /**
     * The raw JSON is kept so that onSaveInstanceState can store it and a restore parses the same
     * list again.
     */
    private String feedPicJson;
    /**
     * Current page index. It is -1 when the extra is missing, and initViews clamps it to 0.
     */
    private int position;

    private PhotoPagerAdapter pagerAdapter;
    private PhotoViewPager viewPager;

    private TextView titleView;
    private View deleteButton;
    private View returnButton;
    private View rootLayout;
    private FileDownloader downloader;
    private ImageDisplayer imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fileList = savedInstanceState.getStringArrayList(KEY_FILE_LIST);
            feedPicJson = savedInstanceState.getString(KEY_FEED_PIC_LIST);
            position = savedInstanceState.getInt(KEY_FILE_POS, -1);
        } else {
            fileList = getIntent().getStringArrayListExtra(KEY_FILE_LIST);
            position = getIntent().getIntExtra(KEY_FILE_POS, -1);
            feedPicJson = getIntent().getStringExtra(KEY_FEED_PIC_LIST);
        }
        // When JSON is present it takes priority: any file list from the intent or saved state is
        // replaced by the origin URLs, in JSON order.
        if (!TextUtils.isEmpty(feedPicJson)) {
            feedPics = JSONArray.parseArray(feedPicJson, FeedPic.class);
            fileList = new ArrayList<>();
            for (FeedPic feedPic : feedPics) {
                fileList.add(feedPic.getOriginUrl());
            }
        }
        // The image loader must exist before initViews creates the adapter, whose pages load
        // images through it.
        imageLoader = ServiceProvider.getImageDisplayer(this);
        hideTitleBar();
        setContentView(R.layout.activity_publish_photo_viewer);
        rootLayout = findViewById(R.id.root);

        initViews();
        // Status bar setup depends on the API level. On M and later, plain light mode is turned
        // off, the vendor light-mode helpers are called and the bar is painted black. On Lollipop
        // the Flyme helper runs only if the MIUI one returns false. On KitKat the bar is made
        // translucent and the root takes the theme's window background color.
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
            // Every branch sets the same black window background, so the chain only decides which
            // vendor helper calls run.
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
            }
            rootLayout.setBackgroundColor(color);
        }
    }

    private void initViews() {
        viewPager = (PhotoViewPager) findViewById(R.id.photo_page);
        // Keeps two pages on each side of the current one alive, so neighbouring images stay
        // loaded while swiping.
        viewPager.setOffscreenPageLimit(2);

        titleView = (TextView) findViewById(R.id.page_title);
        returnButton = findViewById(R.id.page_return);
        returnButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.page_del);
        // In feed mode the delete button is hidden and has no listener, so fileList never shrinks
        // there.
        if (feedPics != null) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(null);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
        }

        // Clamps a missing or out-of-range index to the first page. With 3 files, both -1 and 5
        // become 0 and the title reads "1/3". fileList must be non-null at this point.
        if (position >= fileList.size()) {
            position = 0;
        } else if (position < 0) {
            position = 0;
        }
        titleView.setText((position + 1) + "/" + fileList.size());
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // Keeps position and the title in step with swipes; deleteCurrentPhoto reads position to
        // choose the file.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int integer) {
                position = integer;
                titleView.setText((position + 1) + "/" + fileList.size());
                Logger.log("onPageSelected");
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_FILE_LIST, fileList);
        outState.putInt(KEY_FILE_POS, position);
        outState.putString(KEY_FEED_PIC_LIST, feedPicJson);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.page_return) {
            onBackPressed();
        } else if (v.getId() == R.id.page_del) {
            // The delete dialog's cancel button does nothing; only confirm runs
            // deleteCurrentPhoto.
            MessageDialog alertDialog = new MessageDialog(this);
            alertDialog.setMessage(getString(R.string.publish_delete_photo_alert));
            alertDialog.setLeftButton(getString(R.string.cancel), null);
            alertDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrentPhoto();
                }
            });
            alertDialog.show();
        }
    }

    private void deleteCurrentPhoto() {
        // The broadcast goes out before the local removal and carries the path in the "file"
        // extra.
        final String itemUrl = fileList.get(position);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PublishPhotoViewerActivity.this);
        Intent intent = new Intent("com.mibetro.midrive.app.ui.activity.gallery.PublishActivity.delete.file");
        intent.putExtra("file", itemUrl);
        localBroadcastManager.sendBroadcast(intent);
        // remove(Object) drops the first entry equal to the path, so when paths are duplicated the
        // earliest copy is the one removed.
        fileList.remove(itemUrl);
        // Deleting the last remaining photo closes the viewer.
        if (fileList.size() <= 0) {
            finish();
        } else {
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page. Position is
            // then clamped: deleting index 2 of 3 leaves index 1 and the title "2/2".
            pagerAdapter.notifyDataSetChanged();
            if (position >= fileList.size()) {
                position = fileList.size() - 1;
            }
            if (position < 0) {
                position = 0;
            }
            titleView.setText((position + 1) + "/" + fileList.size());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The save prompt appears only in feed mode. Returning false leaves the long click
        // unconsumed.
        if (feedPics != null) {
            MessageDialog alertDialog = new MessageDialog(this);
            alertDialog.setMessage(this.getString(R.string.my_zone_photo_save_local));
            alertDialog.setLeftButton(this.getString(R.string.cancel), null);
            alertDialog.setRightButton(this.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveWithPermission();
                }
            });
            alertDialog.show();
        }
        return false;
    }

    private void saveWithPermission() {
        // The download is wrapped in the action passed to BaseActivity.requestPermissions together
        // with the storage write permission.
        requestPermissions(new ThrowingAction() {

            @Override
            public void run() throws Exception {
                downloadCurrent();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void downloadCurrent() {
        // The downloader is built once and reused by later saves.
        initDownloader();
        showLoadingDialog(this.getString(R.string.downloading));

        // Indexes feedPics by the pager's current item. This is valid because feed mode disables
        // deletion, so feedPics and the pages never drift apart.
        final FeedPic feedPic = feedPics.get(viewPager.getCurrentItem());
        String originUrl = feedPic.getOriginUrl();
        downloader.download(originUrl, null, new DownloadListener() {
            @Override
            public void onCancelled() {
                hideLoadingDialog();
            }

            @Override
            public void onSuccess(File file) {
                hideLoadingDialog();
                showToast(getString(R.string.photo_download_success));

                // The success toast always shows, but the file is passed to the application, with
                // its name, path and size and the picture's time stamp and device fields, only if
                // it exists and is non-empty.
                if (file.exists() && file.length() > 0) {
                    BaseApplication.fromContext(PublishPhotoViewerActivity.this).onRecordEventDetailed(file.getName(), file.getPath(),
                            (short) 1, file.length(), feedPic.getCreateTimeStamp(), feedPic.getDeviceChannel(),
                            feedPic.getDeviceModule(), feedPic.getDeviceType(), false);
                }
            }

            @Override
            public void onError() {
                hideLoadingDialog();
                showToast(getString(R.string.download_fail));
            }

            @Override
            public void onStorageUnavailable() {
                hideLoadingDialog();
                showToast(getString(R.string.download_storage_unavailable));
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public void onChecking() {

            }
        }, true);

    }

    private void initDownloader() {
        if (downloader == null) {
            // Downloads go to the application's default directory, resolved through
            // FileDownloader, with default options.
            downloader = new FileDownloader.DownloaderBuilder(PublishPhotoViewerActivity.this)
                    .setDirectory(FileDownloader.resolveDirectory(PublishPhotoViewerActivity.this, BaseApplication.fromContext(PublishPhotoViewerActivity.this).getDefaultDirectory()))
                    .setOptions(new DownloadOptions())
                    .build();
        }
    }

    /**
     * Pages are backed by fileList, one page per entry, and loaded through imageLoader.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return fileList != null ? fileList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh, added to the container and returned as its own key,
            // which isViewFromObject matches by identity.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo_view, null);
            container.addView(view);
            PhotoView photoView = view.findViewById(R.id.photo_view);
            loadImage(fileList.get(position), photoView);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void loadImage(String url, final Object view) {
            final PhotoView photoView = (PhotoView) view;
            // local paths need a file scheme for the image loader
            if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                url = "file://" + url;
            }
            imageLoader.loadImage(url, new ImageLoadListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingProgress(String imageUri, View view, int progress) {
                    photoView.setImageResource(R.mipmap.ic_device_image_err);
                    photoView.setZoomable(false);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The long-press listener is attached only after a successful load, so an
                    // image that failed to load offers no save.
                    photoView.setOnLongClickListener(PublishPhotoViewerActivity.this);
                    photoView.setImageBitmap(loadedImage);
                    photoView.setZoomable(true);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // The image displayer reports a failed load as cancelled.
                    photoView.setImageResource(R.mipmap.ic_device_image_err);
                    photoView.setZoomable(false);
                }
            });
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, which is
            // how a deletion reaches the pager.
            return POSITION_NONE;
        }
    }
}
