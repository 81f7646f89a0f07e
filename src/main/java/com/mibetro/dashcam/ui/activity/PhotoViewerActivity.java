/*
 * Shows a swipeable pager of media files and lets the user delete the current file on the device
 * or download it to local storage. The file list arrives as a JSON string, either from the
 * launching intent or from saved state, and is parsed into mediaFiles. currentIndex is shared by
 * every action: page selection updates it, and delete, download, state saving and the title all
 * read it. Tapping a photo toggles the top and bottom bars, and the back key first brings hidden
 * bars back. A successful delete removes the entry, moves the view or closes the screen, and sends
 * a local broadcast.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Environment;
import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.command.PairRequest;
import com.mibetro.dashcam.network.api.StatusFlagRequest;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.ui.adapter.PhotoPagerAdapter;
import com.mibetro.dashcam.ui.view.PhotoViewPager;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.StatusBarUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletion takes one of two request paths chosen by getPlatform(). Downloads go through a
 * FileDownloader that is built once and reused.
 */
public class PhotoViewerActivity extends BaseDeviceActivity implements View.OnClickListener {

    private static final String TAG = "PhotoViewerActivity";

    /**
     * The same keys serve as intent extras and saved-state keys. The list value is a JSON array of
     * MediaFileItem, and the index defaults to -1 when it is absent.
     */
    public static final String EXTRA_MEDIA_FILE_LIST = "media_file_list";
    public static final String EXTRA_FILE_INDEX = "file_index";

    private PhotoViewPager viewPager;
    private PhotoPagerAdapter adapter;
    private TextView titleText;
    private View topContainer;
    private View bottomContainer;
    private View returnButton;
    private View downloadButton;
    private View deleteButton;

    private ArrayList<MediaFileItem> mediaFiles;
    /**
     * Position into mediaFiles. It is clamped in initViews and kept in sync by onPageSelected, and
     * every action on "the current file" reads it.
     */
    private int currentIndex;
    /**
     * True while the bars are slid off screen. It is flipped only by toggleControls.
     */
    private boolean controlsHidden;

    private View titleBar;
    private View bottomContent;
    private View bottomLine;
    private RelativeLayout rootLayout;
    /**
     * Rebuilt on each startDownload. The download listener and the cancel-confirmation buttons all
     * reach the latest instance through this field.
     */
    HorizontalProgressDialog downloadDialog;
    MessageDialog cancelDownloadDialog;
    /**
     * Created lazily by initDownloader, so repeated downloads share one instance.
     */
    private FileDownloader downloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String names;
        // Saved state is preferred so that a recreated activity keeps the list as shortened by
        // deletions, and keeps the page it was on.
        if (savedInstanceState != null) {
            names = savedInstanceState.getString(EXTRA_MEDIA_FILE_LIST);
            currentIndex = savedInstanceState.getInt(EXTRA_FILE_INDEX, -1);

        } else {
            names = getIntent().getStringExtra(EXTRA_MEDIA_FILE_LIST);
            currentIndex = getIntent().getIntExtra(EXTRA_FILE_INDEX, -1);
        }
        // Wrapping the parsed list in an ArrayList gives onFileDeleted a list it can remove from,
        // whatever list type the parser returns.
        mediaFiles = new ArrayList<>(JSONArray.parseArray(names, MediaFileItem.class));
        // rootLayout is resolved before setContentView, using the id from the base module's R.
        // Only the API 19–20 branches of hideControls and showControls read it.
        rootLayout = findViewById(com.mibetro.midrive.base.R.id.root);
        hideTitleBar();
        setContentView(R.layout.dc_activity_photo_viewer);
        initViews();
    }

    private void initViews() {

        viewPager = findViewById(R.id.device_photo_page);
        // Keeps two pages on each side alive, so swiping back and forth does not rebuild nearby
        // photos.
        viewPager.setOffscreenPageLimit(2);

        titleText = findViewById(R.id.device_page_title);
        topContainer = findViewById(R.id.device_top_container);
        titleBar = topContainer.findViewById(R.id.device_page_title_bar);
        bottomContainer = findViewById(R.id.device_bottom_container);
        bottomContent = bottomContainer.findViewById(R.id.device_bottom_content);
        bottomLine = bottomContainer.findViewById(R.id.device_bottom_line);
        returnButton = findViewById(R.id.device_page_return);
        returnButton.setOnClickListener(this);
        downloadButton = findViewById(R.id.device_page_download);
        deleteButton = findViewById(R.id.device_page_delete);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Out-of-range indexes fall back to the first file. For example, index 5 with 3 files
        // becomes 0, and the default -1 also becomes 0.
        if (currentIndex >= mediaFiles.size()) {
            currentIndex = 0;
        } else if (currentIndex < 0) {
            currentIndex = 0;
        }

        // A file size of zero or less disables both delete and download. The same rule is repeated
        // in onPageSelected and onFileDeleted.
        if (mediaFiles.get(currentIndex).getFileSize() <= 0) {
            deleteButton.setEnabled(false);
            downloadButton.setEnabled(false);

        } else {
            deleteButton.setEnabled(true);
            downloadButton.setEnabled(true);
        }

        titleText.setText(getFileNameWithoutExtension(mediaFiles.get(currentIndex)));

        adapter = new PhotoPagerAdapter(this, mediaFiles);
        adapter.setOnPhotoClickListener(toggleControlsListener);
        viewPager.setAdapter(adapter);
        // The initial page is set before the change listener is added, so onPageSelected is not
        // called for it. That is why the title and buttons are set by hand above.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The index must be updated before anything else, because delete, download and
                // onSaveInstanceState all read currentIndex rather than asking the pager.
                currentIndex = position;
                MediaFileItem mediaFileItem = mediaFiles.get(position);
                titleText.setText(getFileNameWithoutExtension(mediaFileItem));
                if (mediaFileItem.getFileSize() <= 0) {
                    deleteButton.setEnabled(false);
                    downloadButton.setEnabled(false);
                } else {
                    deleteButton.setEnabled(true);
                    downloadButton.setEnabled(true);
                }
                Logger.debug("onPageSelected");

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current list, including any deletions, in the same JSON form that onCreate
        // parses.
        outState.putString(EXTRA_MEDIA_FILE_LIST, JSON.toJSONString(mediaFiles));
        outState.putInt(EXTRA_FILE_INDEX, currentIndex);
    }

    @Override
    public void onBackPressed() {
        // While the bars are hidden, back only restores them; a second back leaves the screen.
        if (controlsHidden) {
            toggleControls();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Flips the flag first, so the branch below acts on the new state.
     */
    private void toggleControls() {
        controlsHidden = !controlsHidden;

        if (controlsHidden) {
            hideControls();
        } else {
            showControls();
        }

    }

    /**
     * Handed to the adapter, so a tap on any photo page shows or hides the bars.
     */
    private View.OnClickListener toggleControlsListener = new View.OnClickListener() {
        public void onClick(View v) {
            toggleControls();
        }
    };

    // Fullscreen Mode
    private void exitFullscreen() {
        // Clears only FLAG_FULLSCREEN and keeps every other window flag.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);

    }

    /**
     * Sets FLAG_FULLSCREEN and then also hides the bars. It does not change controlsHidden.
     */
    private void enterFullscreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);

        hideControls();
    }


    /**
     * Darkens the status bar in a way that depends on the API level, then blackens both bars and
     * slides them off screen over 300 ms.
     */
    public void hideControls() {
        // On API 23 and above, all three light-mode helpers run unconditionally before the status
        // bar is set to black.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        } else if (Build.VERSION.SDK_INT >= 21) {
            // On API 21–22, the second helper runs only when the first one returns false.
            if (!StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            }
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));

        } else if (Build.VERSION.SDK_INT >= 19) {
            // On API 19–20 the status bar cannot be coloured, so it is made translucent. The
            // window background is set to black in all three branches, and the root layout takes
            // the theme's windowBackground colour.
            int flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int colorId = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(flag, flag);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));   // 通过修改window背景实现
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));   // 通过修改window背景实现
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));   // 通过修改window背景实现
            }
            rootLayout.setBackgroundColor(colorId);
        }

        // The status bar changes above have already been applied before this early return; only
        // the bar animation is skipped.
        if (bottomContainer == null || topContainer == null) {
            return;
        }

        titleBar.setVisibility(View.INVISIBLE);
        topContainer.setBackgroundColor(getResources().getColor(R.color.black));
        bottomContent.setVisibility(View.INVISIBLE);
        bottomLine.setVisibility(View.INVISIBLE);
        bottomContainer.setBackgroundColor(getResources().getColor(R.color.black));
        // getBottom is the bar's bottom edge in parent coordinates, so translating by minus that
        // amount moves it fully above the screen. For example, a bar spanning 0 to 120 px is moved
        // to -120.
        int topH = topContainer.getBottom();// 高度
        topContainer.clearAnimation();
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topContainer, "translationY", 0,
                -topH);
        topAnimator.setDuration(300);
        topAnimator.start();

        // The bottom bar moves down by its own height, which places it just below its resting
        // position.
        int bottomH = bottomContainer.getHeight();// 高度
        bottomContainer.clearAnimation();
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomContainer, "translationY", 0,
                bottomH);
        bottomAnimator.setDuration(300);
        bottomAnimator.start();
        // Black behind the pager matches the blackened bars while they are hidden.
        viewPager.setBackgroundColor(getResources().getColor(R.color.black));
    }


    /**
     * Mirrors hideControls with the primary colour and animates the bars from off screen back to a
     * translation of 0.
     */
    public void showControls() {
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.dc_colorPrimary));
        } else if (Build.VERSION.SDK_INT >= 21) {
            // Unlike hideControls, both helpers always run on API 21–22.
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.dc_colorPrimary));

        } else if (Build.VERSION.SDK_INT >= 19) {
            int flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            // Both values resolve the theme's windowBackground colour. The last branch below falls
            // back to a fixed opaque grey when neither helper returns true.
            int outColor2 = getResources().getColor(typedValue.resourceId);
            int colorId = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(flag, flag);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(outColor2));   // 通过修改window背景实现
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(outColor2));   // 通过修改window背景实现
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 207, 207, 207)));   // 通过修改window背景实现
            }
            rootLayout.setBackgroundColor(colorId);
        }

        if (bottomContainer == null || topContainer == null) {
            return;
        }

        titleBar.setVisibility(View.VISIBLE);
        topContainer.setBackgroundColor(getResources().getColor(R.color.dc_colorPrimary));
        bottomContent.setVisibility(View.VISIBLE);
        bottomLine.setVisibility(View.VISIBLE);
        bottomContainer.setBackgroundColor(getResources().getColor(R.color.dc_colorPrimary));
        int topH = topContainer.getBottom();// 高度
        topContainer.clearAnimation();
        // Starting from -topH, which is recomputed here, means the slide-in works even if the
        // layout changed while the bar was hidden.
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topContainer, "translationY",
                -topH, 0);
        topAnimator.setDuration(300);
        topAnimator.start();

        int bottomH = bottomContainer.getHeight();// 高度
        bottomContainer.clearAnimation();
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomContainer, "translationY",
                bottomH, 0);
        bottomAnimator.setDuration(300);
        bottomAnimator.start();
        // Restores a transparent pager background once the bars are back.
        viewPager.setBackgroundColor(getResources().getColor(R.color.transparent));
    }


    /**
     * Clears only the immersive-sticky and hide-navigation bits, and keeps the other system UI
     * flags.
     */
    public void showSystemUi() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        uiOptions &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void hideSystemUi() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        // Adds both bits on top of the current visibility flags. showSystemUi removes the same
        // bits.
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onClick(View v) {
        // The return button goes through onBackPressed, so it follows the same hidden-bars rule as
        // the back key.
        if (v.getId() == R.id.device_page_return) {
            onBackPressed();
        } else if (v.getId() == R.id.device_page_delete) {
            // Deletion happens only after confirmation. The left button has no listener and simply
            // closes the dialog.
            MessageDialog deleteDialog = new MessageDialog(this);
            deleteDialog.setMessage(getString(R.string.dc_photo_delete_confirm));
            deleteDialog.setLeftButton(getString(R.string.cancel), null);
            deleteDialog.setRightButton(getString(R.string.delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrentFile();
                }
            });
            deleteDialog.show();
        } else if (v.getId() == R.id.device_page_download) {
            downloadCurrentFile();
        }
    }

    /**
     * The item is captured when the call is made and is later passed to onFileDeleted for the
     * broadcast. Both request paths handle results the same way: they hide the loading indicator,
     * true leads to onFileDeleted, and false or an error shows a failure toast.
     */
    public void deleteCurrentFile() {
        showLoading();
        MediaFileItem mediaFile = mediaFiles.get(currentIndex);
        // These four platform names use PairRequest with both the path and the name. Every other
        // platform uses StatusFlagRequest with the file name only.
        if ("MAIHisiDashCam".equals(getPlatform())
                || "MAIHisiMirrorDashCam".equals(getPlatform())
                || "MAIHisiDashCam2".equals(getPlatform())
                || "MAIStreamMediaDashCam".equals(getPlatform())
        ) {
            PairRequest request = new PairRequest(this,
                    new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            hideLoadingDialog();
                            if (result) {
                                PhotoViewerActivity.this.onFileDeleted(mediaFile);
                            } else {
                                PhotoViewerActivity.this.showToast(PhotoViewerActivity.this.getString(R.string.delete_fail));
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            hideLoadingDialog();
                            showToast(getString(R.string.delete_fail));
                        }
                    });
            request.sendPair(mediaFile.getFilePath(), mediaFile.getFileName());
        } else {
            new StatusFlagRequest(PhotoViewerActivity.this,
                    new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            hideLoadingDialog();
                            if (result) {
                                PhotoViewerActivity.this.onFileDeleted(mediaFile);
                            } else {
                                PhotoViewerActivity.this.showToast(PhotoViewerActivity.this.getString(R.string.delete_fail));
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            hideLoadingDialog();
                            showToast(getString(R.string.delete_fail));
                        }
                    }).execute(mediaFile.getFileName()
            );
        }

    }

    /**
     * Removes the current entry and then compares currentIndex with len, the new last valid index.
     * Deleting index 0 of 3 gives len 1 and index 0 below it, so the next file is shown. Deleting
     * index 1 of 3 gives index equal to len, so the former last file is shown. Deleting index 2 of
     * 3, or the only file, leaves the index above len, so the screen closes.
     */
    private void onFileDeleted(MediaFileItem item) {
        mediaFiles.remove(currentIndex);
        adapter.notifyDataSetChanged();

        int len = mediaFiles.size() - 1;
        Logger.debug("devuser","delete "+" "+"len: "+ len+"  mPhotoCurrentPos:  " + currentIndex);
        if (currentIndex == len) {
            // This guard matters only when len is -1. In that case currentIndex is at least 0 and
            // greater than len, so control never reaches here with a negative value.
            if (currentIndex >= 0) {
                MediaFileItem mediaFileItem = mediaFiles.get(currentIndex);
                titleText.setText(getFileNameWithoutExtension(mediaFileItem));
                if (mediaFileItem.getFileSize() <= 0) {
                    deleteButton.setEnabled(false);
                    downloadButton.setEnabled(false);
                } else {
                    deleteButton.setEnabled(true);
                    downloadButton.setEnabled(true);
                }
            }
        } else if (currentIndex < len) {

            MediaFileItem mediaFileItem = mediaFiles.get(currentIndex);
            titleText.setText(getFileNameWithoutExtension(mediaFileItem));
            if (mediaFileItem.getFileSize() <= 0) {
                deleteButton.setEnabled(false);
                    downloadButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
                downloadButton.setEnabled(true);
            }
        } else if (currentIndex > len) {
            // The close is delayed by 100 ms through the inherited handler, so the toast and
            // broadcast below still run first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        }
        showToast(getString(R.string.delete_success));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sends the deleted item as JSON under "file" to any local receiver registered for this
        // action.
        Intent intent = new Intent("action.delete.devcie.file");
        intent.putExtra("file", JSON.toJSONString(item));
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * Keeps the text after the last "/" and drops the part from the last "." onward. For example,
	 * "a/b/IMG_01.JPG" gives "IMG_01". Because the dot is cut only when pos > 0, a name like
	 * ".cfg" is kept as it is.
	 */
	public String getFileNameWithoutExtension(MediaFileItem mediaFileItem) {
        String fileName = mediaFileItem.getFileName();
		int pos = fileName.lastIndexOf("/");
        if (pos >= 0) {
            fileName = fileName.substring(pos + 1);
        }
		pos = fileName.lastIndexOf(".");
        if (pos > 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    /**
     * The downloader is set up and the download started only through requestPermissions, with the
     * write-storage permission and null as the second argument.
     */
    private void downloadCurrentFile() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                initDownloader();
                startDownload();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The target directory is resolved once, from "DCIM/", at build time.
     */
    private void initDownloader() {
        if (downloader == null) {
            FileDownloader.DownloaderBuilder builder = new FileDownloader.DownloaderBuilder(this);
            File downloadDir = FileDownloader.resolveDirectory(this, "DCIM/");
            builder.setDirectory(downloadDir);
            builder.setOptions(new DownloadOptions());
            downloader = builder.build();
        }

    }

    private void startDownload() {
        // The URL is read once here and captured by every cancel and resume path. Swiping to
        // another page during a download therefore does not change what is fetched.
        String downloadUrl = mediaFiles.get(currentIndex).getDownloadUrl();
        // Keeping the screen on stops the display sleeping mid-download. Every terminal callback
        // in downloadFile resets it.
        viewPager.setKeepScreenOn(true);
        downloadDialog = new HorizontalProgressDialog(this);
        downloadDialog.setMessage(getString(R.string.dc_downloading));
        downloadDialog.setPercentMessageAndProgress("0%", 0);
        // Cancelling the dialog, for example with the back key, cancels the transfer for this URL.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel(downloadUrl);
            }
        });
        // The dialog's own cancel button stops the transfer at once and then asks for
        // confirmation. Choosing cancel or dismissing the question restarts the same URL through
        // downloadFile. Choosing confirm cancels the progress dialog.
        downloadDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                downloader.cancel(downloadUrl);
                //再次弹出确认提示框
                cancelDownloadDialog = new MessageDialog(PhotoViewerActivity.this);
                cancelDownloadDialog.setMessage(getString(R.string.download_cancel_message));
                cancelDownloadDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //继续
                        downloadFile(downloadUrl);
                    }
                });
                cancelDownloadDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadDialog.cancel();
                    }
                });
                cancelDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //继续
                        downloadFile(downloadUrl);
                    }
                });
                cancelDownloadDialog.show();
            }
        });
        downloadDialog.show();

        // The transfer starts only after the dialog exists, because the listener writes progress
        // into downloadDialog.
        downloadFile(downloadUrl);
    }

    /**
     * Used as the record time after a download. It falls back to the current time in milliseconds
     * when the item has none.
     */
    public Long getFileTimeOrNow() {
        MediaFileItem item = mediaFiles.get(currentIndex);
        if (item.getFileTime() != null) {
            return item.getFileTime();
        } else {
            return System.currentTimeMillis();
        }

    }

    private void downloadFile(String downloadUrl) {
        // The null second argument and the trailing true are passed through to FileDownloader
        // unchanged.
        downloader.download(downloadUrl, null, new DownloadListener() {
            @Override
            public void onProgress(long totalBytes, long downloadedBytes) {
                // Multiplying before dividing in long keeps integer precision. For example, 512 of
                // 2048 bytes gives 51200 / 2048 = 25.
                int percent = (int) (downloadedBytes * 100 / totalBytes);
                downloadDialog.setPercentMessageAndProgress(percent + "%", percent);
            }

            @Override
            public void onCancelled() {
                // Only the keep-screen-on flag is released here. The dialogs are left to the
                // cancel paths in startDownload.
                viewPager.setKeepScreenOn(false);
            }

            @Override
            public void onSuccess(File targetFile) {
                downloadDialog.setPercentMessageAndProgress("100%", 100);
                downloadDialog.dismiss();
                viewPager.setKeepScreenOn(false);
                // Only a file that exists and is non-empty is recorded in the application. The
                // record passes its name, path and length, a short value of 1, the file time, and
                // values taken from the base activity's getters.
                if (targetFile.exists() && targetFile.length() > 0) {
                    BaseApplication.fromContext(PhotoViewerActivity.this).onRecordEventExtended(targetFile.getName(), targetFile.getPath(),Short.valueOf((short) 1),targetFile.length(),
                            getFileTimeOrNow(),getChannel(),getModule(),getType(),getBssid(),false,0);
                }
                showToast(getString(R.string.download_success));
            }

            @Override
            public void onError() {
                // Both the error and storage-unavailable paths close the progress dialog, release
                // keep-screen-on, and show their own toast.
                downloadDialog.dismiss();
                viewPager.setKeepScreenOn(false);
                showToast(getString(R.string.download_fail));
            }

            @Override
            public void onStorageUnavailable() {
                downloadDialog.dismiss();
                viewPager.setKeepScreenOn(false);
                showToast(getString(R.string.download_storage_unavailable));
            }


            @Override
            public void onStart() {

            }

            @Override
            public void onChecking() {

            }
        }, true);
    }

}
