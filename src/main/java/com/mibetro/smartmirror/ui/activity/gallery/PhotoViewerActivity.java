/*
 * Shows device photos in a swipeable pager. The intent supplies a start position, a URL list and a
 * name list; both lists are indexed by pager position. Tapping a photo toggles fullscreen, which
 * recolours the status bar according to the API level and slides the top and bottom bars off
 * screen or back. Back leaves fullscreen before closing the activity. The throttled download
 * button requests storage permission and lazily builds a downloader that saves the current photo.
 * On success it records the file, using a capture time parsed from its name.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.StatusBarUtils;
import com.mibetro.midrive.app.ui.view.PhotoViewPager;
import com.mibetro.smartmirror.ui.adapter.PhotoPagerAdapter;
import com.mibetro.smartmirror.util.MediaHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PhotoViewerActivity extends BaseDeviceActivity {
    public static final String EXTRA_POS = "photo_pos";
    public static final String EXTRA_URL_LIST = "photo_url_list";
    private static final String EXTRA_NAME_LIST = "photo_name_list";
    private FileDownloader downloader;

    private PhotoViewPager photoPager;
    private int currentPosition;
    private ArrayList<String> photoUrls;
    /**
     * Parallel to photoUrls: the title for position i comes from photoNames.get(i), so this list
     * must be at least as long as the URL list.
     */
    private ArrayList<String> photoNames;
    private PhotoPagerAdapter adapter;

    /**
     * Tracks the state that toggleFullscreen flips; onBackPressed reads it to decide whether back
     * only leaves fullscreen.
     */
    private boolean fullscreen;
    private View rootLayout;

    private View topContainer;
    private View titleBar;
    private View returnButton;
    private View bottomContainer;
    private View downloadButton;
    private TextView titleView;

    /**
     * Set by any scroll callback and never reset. It keeps the first/last toasts from showing
     * until a scroll has actually happened.
     */
    private boolean pageScrolled;

    /**
     * The pattern takes 14 digits, date then time, uses the default locale and time zone, and is
     * used only by parseFileTime.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Given to the adapter as its tap listener, so tapping any page toggles fullscreen.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleFullscreen();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentPosition = getIntent().getIntExtra(EXTRA_POS, 0);
        photoUrls = getIntent().getStringArrayListExtra(EXTRA_URL_LIST);
        photoNames = getIntent().getStringArrayListExtra(EXTRA_NAME_LIST);
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        rootLayout = findViewById(R.id.root);
        hideTitleBar();
        // The title bar from the base activity is hidden before the viewer layout, which brings
        // its own top container, is set.
        setContentView(com.mibetro.smartmirror.R.layout.sm_activity_photo_viewer);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(com.mibetro.smartmirror.R.id.device_page_title);
        topContainer = findViewById(com.mibetro.smartmirror.R.id.device_top_container);
        titleBar = topContainer.findViewById(com.mibetro.smartmirror.R.id.device_page_title_bar);
        returnButton = findViewById(com.mibetro.smartmirror.R.id.device_page_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewerActivity.this.onBackPressed();
            }
        });

        bottomContainer = findViewById(com.mibetro.smartmirror.R.id.device_bottom_container);
        downloadButton = bottomContainer.findViewById(com.mibetro.smartmirror.R.id.device_page_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that ClickThrottle treats as too quick, so one burst of taps starts
                // one download.
                if (ClickThrottle.isRapidClick())
                    return;

                checkPermissionAndDownload();
            }
        });

        photoPager = (PhotoViewPager) findViewById(com.mibetro.smartmirror.R.id.photo_pager);
        adapter = new PhotoPagerAdapter(this, photoUrls);
        adapter.setTapListener(toggleListener);
        photoPager.setAdapter(adapter);
        // Clamps an out-of-range start position to the first photo. For example, position 5 with 3
        // URLs becomes 0, and -1 becomes 0.
        if (currentPosition >= photoUrls.size()) {
            currentPosition = 0;
        }else if (currentPosition < 0) {
           currentPosition = 0;
        }
        photoPager.setCurrentItem(currentPosition);
        // The title is set here for the initial page because the change listener is added
        // afterwards and does not fire for this setCurrentItem.
        titleView.setText(getFileName(photoNames.get(currentPosition)));
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageScrolled = true;
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                titleView.setText(getFileName(photoNames.get(position)));
                // Toasts only when more than one photo exists and a scroll has happened. For
                // example, with 4 photos, landing on position 0 shows the first-one toast and
                // position 3 shows the last-one toast.
                if (pageScrolled && photoNames.size() > 1) {
                    if (position == 0) {
                        showToast(getString(com.mibetro.smartmirror.R.string.is_the_first_one));
                    } else if (position == photoNames.size() - 1) {
                        showToast(getString(com.mibetro.smartmirror.R.string.is_the_last_one));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds the downloader once, on first download, in the application's default directory
     * resolved through FileDownloader.
     */
    private void initDownloader() {
        if (downloader == null) {
            downloader = new FileDownloader.DownloaderBuilder(this)
                    .setDirectory(FileDownloader.resolveDirectory(this, BaseApplication.fromContext(this).getDefaultDirectory()))
                    .setOptions(new DownloadOptions() {
                        @Override
                        public String toFileName(String url) {
                            // The saved file name is the URL's last path segment with any query
                            // removed. For "/photo/A_B_C.jpg?x=1", start is just after the last
                            // '/', end is the '?', and the result is "A_B_C.jpg". With no '?',
                            // lastIndexOf gives -1, so the whole tail is used.
                            int start = url.lastIndexOf("/") + 1;
                            int end = url.lastIndexOf("?");
                            if (end > 0) {
                                return url.substring(start, end);
                            } else {
                                return url.substring(start);
                            }
                        }
                    })
                    .build();
        }
    }
    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        if (fullscreen) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    /**
     * From M on, all three light-mode helpers run and the status bar turns black. On Lollipop, the
     * second vendor helper runs only if the first returns false. On KitKat, the status bar is made
     * translucent, the window background turns black in every branch, and the root view gets the
     * theme's window background colour.
     */
    public void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(com.mibetro.smartmirror.R.color.black));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            }
            getWindow().setStatusBarColor(getResources().getColor(com.mibetro.smartmirror.R.color.black));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int background = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
            rootLayout.setBackgroundColor(background);
        }

        // The bar views are found in initViews, so this guard skips the animations if that has not
        // run.
        if (topContainer == null) return;
        titleBar.setVisibility(View.INVISIBLE);
        topContainer.setBackgroundColor(getResources().getColor(com.mibetro.smartmirror.R.color.black));
        downloadButton.setVisibility(View.INVISIBLE);
        bottomContainer.setBackgroundColor(getResources().getColor(com.mibetro.smartmirror.R.color.black));
        // getBottom is the container's bottom edge in its parent, so moving it up by that much
        // takes the whole bar, including any space above it, off screen. The bottom bar moves down
        // by its own height. Both animations take 300 ms.
        int topOffset = topContainer.getBottom();
        // Clearing old animations first keeps a quick second toggle from fighting an unfinished
        // slide.
        topContainer.clearAnimation();
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topContainer, "translationY", 0, -topOffset);
        topAnimator.setDuration(300);
        topAnimator.start();

        int bottomOffset = bottomContainer.getHeight();
        bottomContainer.clearAnimation();
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomContainer, "translationY", 0, bottomOffset);
        bottomAnimator.setDuration(300);
        bottomAnimator.start();
        photoPager.setBackgroundColor(getResources().getColor(com.mibetro.smartmirror.R.color.black));
    }

    /**
     * Mirrors enterFullscreen: the status bar returns to colorPrimary, and the bars animate from
     * their hidden offsets back to 0 over 300 ms. On KitKat, the window background becomes the
     * theme's background if a vendor helper succeeds, and a fixed light grey otherwise.
     */
    public void exitFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(com.mibetro.smartmirror.R.color.colorPrimary));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(com.mibetro.smartmirror.R.color.colorPrimary));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int background = getResources().getColor(typedValue.resourceId);
            int transBg = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(background));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(background));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 207, 207, 207)));
            }
            rootLayout.setBackgroundColor(transBg);
        }

        // The offsets are read again here rather than stored, so they follow the bars' current
        // layout size.
        if (topContainer == null) return;
        titleBar.setVisibility(View.VISIBLE);
        topContainer.setBackgroundColor(getResources().getColor(com.mibetro.smartmirror.R.color.colorPrimary));
        downloadButton.setVisibility(View.VISIBLE);
        bottomContainer.setBackgroundColor(getResources().getColor(com.mibetro.smartmirror.R.color.colorPrimary));
        int topOffset = topContainer.getBottom();
        topContainer.clearAnimation();
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topContainer, "translationY", -topOffset, 0);
        topAnimator.setDuration(300);
        topAnimator.start();

        int bottomOffset = bottomContainer.getHeight();
        bottomContainer.clearAnimation();
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomContainer, "translationY", bottomOffset, 0);
        bottomAnimator.setDuration(300);
        bottomAnimator.start();
        photoPager.setBackgroundColor(getResources().getColor(com.mibetro.smartmirror.R.color.transparent));
    }

    /**
     * Passes doDownload to the base class's requestPermissions as the action for
     * WRITE_EXTERNAL_STORAGE; the download starts only from that action.
     */
    private void checkPermissionAndDownload() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                doDownload();
            }
        }, null, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private void doDownload() {
        initDownloader();
        showLoading();
        // The URL comes from the pager's current item at the time of the tap, so it always matches
        // the photo on screen.
        String url = photoUrls.get(photoPager.getCurrentItem());
        downloader.download(url, null, new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long downloadedLength, long totalLength) {

            }

            @Override
            public void onSuccess(File downloadFile) {
                hideLoadingDialog();
                showToast(getString(com.mibetro.smartmirror.R.string.sm_download_photo_success));
                // Records the download only for a non-empty existing file whose name yields a
                // capture time; parseFileTime returns -1 when it cannot read one.
                if (downloadFile.exists() && downloadFile.length() > 0L && parseFileTime(downloadFile.getName()) != -1) {
                    BaseApplication.fromContext(PhotoViewerActivity.this)
                            .onRecordEventExtended(downloadFile.getName(), downloadFile.getPath(), (short) 1, downloadFile.length(), parseFileTime(downloadFile.getName()), getDeviceChannel(), getDeviceModule(), getDeviceType(), getCurrentDeviceId(), false, 0);
                }
            }

            @Override
            public void onChecking() {

            }

            @Override
            public void onError() {
                hideLoadingDialog();
                // A failure is blamed on the device connection when the phone's SSID no longer
                // matches the device, with the product form in the message. Otherwise it gets a
                // generic download-failed toast.
                if (!MediaHelper.isSsidMatchingDevice(PhotoViewerActivity.this, getPlugin()))
                    showToast(getString(com.mibetro.smartmirror.R.string.sm_device_disconnect, MediaHelper.getProductForm(getPlugin(), PhotoViewerActivity.this)));
                else
                    showToast(getString(com.mibetro.smartmirror.R.string.download_fail));
            }

            @Override
            public void onStorageUnavailable() {
                hideLoadingDialog();
                // Uses the same SSID test as onError, but the fallback message reports unavailable
                // storage instead of a generic failure.
                if (!MediaHelper.isSsidMatchingDevice(PhotoViewerActivity.this, getPlugin()))
                    showToast(getString(com.mibetro.smartmirror.R.string.sm_device_disconnect, MediaHelper.getProductForm(getPlugin(), PhotoViewerActivity.this)));
                else
                    showToast(getString(com.mibetro.smartmirror.R.string.download_storage_unavailable));

            }

            @Override
            public void onCancelled() {

            }
        }, true);
    }

    /**
     * Takes the last path segment and removes the extension. For example, "dir/A_B_C.jpg" gives
     * "A_B_C", while a name whose only dot is at index 0 is kept whole.
     */
    private String getFileName(String path) {
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        return fileName.lastIndexOf(".") > 0 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
    }

    // Expects names of the form prefix_date_time.ext; returns -1 when no time can be read.
    private Long parseFileTime(String path) {
        Long time = -1l;
        if (path != null) {
            // Strips the extension only at the last dot, so "P_D_T.jpg" becomes "P_D_T" before the
            // split.
            String fileName = path.lastIndexOf(".") >= 0 ? path.substring(0, path.lastIndexOf(".")) : path;
            String[] temp = fileName.split("_");
            // Needs exactly three underscore-separated parts. For "P_<8 digits>_<6 digits>", the
            // last two parts are joined into the 14 digits dateFormat expects. Any other part
            // count, or a ParseException, leaves the result at -1.
            if (temp.length == 3) {
                try {
                    time = dateFormat.parse(temp[temp.length - 2] + temp[temp.length - 1]).getTime();
                    Logger.debug("xxx", time + "");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return time;
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back only restores the bars and status bar; a second back closes the
        // viewer.
        if (fullscreen) {
            toggleFullscreen();
        } else {
            super.onBackPressed();
        }
    }
}
