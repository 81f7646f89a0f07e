/*
 * Shows a list of local media file paths as swipeable pages, starting at a given index, and lets
 * the user delete the current file or hand it to PublishActivity. The path list and index come
 * from the intent or, after recreation, from the saved bundle. The index is clamped into range
 * before the first page is shown. A page listener keeps the position field and the title in step
 * with the visible page, and each title is looked up through LocalMediaCache. Tapping a page
 * toggles fullscreen, which slides the top and bottom bars out of view and turns the background
 * black; back first leaves fullscreen before closing.
 */
package com.mibetro.midrive.app.ui.activity;

import android.animation.ObjectAnimator;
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
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.gallery.PublishActivity;
import com.mibetro.midrive.app.ui.adapter.PhotoPagerAdapter;
import com.mibetro.midrive.app.ui.view.PhotoViewPager;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.StatusBarUtils;

import java.io.File;
import java.util.ArrayList;

public class PhotoViewerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for the intent and the saved state: the list of paths and the index of the page to
     * open. A missing index reads as -1 and is later clamped to 0.
     */
    public static final String KEY_FILE_LIST = "file_list";
    public static final String KEY_FILE_POS = "file_pos";

    private static final String TAG = "PhotoViewerActivity";

    private ArrayList<String> fileList;
    /**
     * Index of the visible page in fileList; updated by onPageSelected and deleteCurrent, and read
     * by the delete and publish actions.
     */
    private int position;

    private PhotoViewPager viewPager;
    private PhotoPagerAdapter adapter;
    private TextView titleText;
    private View topContainer, bottomContainer, bottomDivide;
    private View pageReturnButton, pageDeleteButton, pagePublishButton;
    /**
     * True while the bars are hidden; flipped only in toggleFullScreen and read by onBackPressed.
     */
    private boolean fullScreen;
    /**
     * Set by any scroll callback and never reset; onPageSelected shows the first/last toasts only
     * once it is true.
     */
    private boolean pageScrolled;
    private View pageTitleBar;
    private View bottomContent;
    private View bottomLine;
    private View rootLayout;
    private LocalMediaCache mediaManager;

    /**
     * Given to the adapter so that tapping a page's content toggles fullscreen.
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleFullScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent on recreation, so deletions made before a configuration
        // change stay deleted.
        if (savedInstanceState != null) {
            fileList = savedInstanceState.getStringArrayList(KEY_FILE_LIST);
            position = savedInstanceState.getInt(KEY_FILE_POS, -1);
        } else {
            fileList = getIntent().getStringArrayListExtra(KEY_FILE_LIST);
            position = getIntent().getIntExtra(KEY_FILE_POS, -1);
        }
        mediaManager = LocalMediaCache.getInstance(this);
        // hideTitleBar runs before setContentView; this screen shows its title in its own
        // page_title view.
        hideTitleBar();
        setContentView(R.layout.activity_photo_viewer);
        rootLayout = findViewById(R.id.root);
        initViews();
    }

    private void initViews() {
        viewPager = (PhotoViewPager) findViewById(R.id.photo_page);
        // Keeps two pages on each side of the current one alive in the pager.
        viewPager.setOffscreenPageLimit(2);
        titleText = (TextView) findViewById(R.id.page_title);
        topContainer = findViewById(R.id.top_container);
        pageTitleBar = topContainer.findViewById(R.id.page_title_bar);
        bottomContainer = findViewById(R.id.bottom_container);
        bottomContent = bottomContainer.findViewById(R.id.bottom_content);
        bottomLine = bottomContainer.findViewById(R.id.bottom_line);
        bottomDivide = bottomContainer.findViewById(R.id.bottom_divide);
        pageDeleteButton = findViewById(R.id.page_delete);
        pagePublishButton = findViewById(R.id.page_publish);
        pageDeleteButton.setOnClickListener(this);
        pagePublishButton.setOnClickListener(this);

        pageReturnButton = findViewById(R.id.page_return);
        pageReturnButton.setOnClickListener(this);
        // When AppUtils.isZoneInUserCenter returns false, the publish button and its divider are
        // removed from the layout.
        if (!AppUtils.isZoneInUserCenter(this)) {
            bottomDivide.setVisibility(View.GONE);
            pagePublishButton.setVisibility(View.GONE);
        }
        // Clamps an out-of-range start index to 0; e.g. index 5 with three files, or the -1
        // default, both open the first page. The list must hold at least one path for
        // get(position) below.
        if (position >= fileList.size()) {
            position = 0;
        } else if (position < 0) {
            position = 0;
        }
        titleText.setText(getTitleFromPath(fileList.get(position)));
        adapter = new PhotoPagerAdapter(PhotoViewerActivity.this, fileList);
        adapter.setItemClickListener(contentClickListener);
        viewPager.setAdapter(adapter);
        // setCurrentItem runs before the page listener is attached, so the initial page gets its
        // title from the direct setText above rather than from onPageSelected.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageScrolled = true;
            }

            @Override
            public void onPageSelected(int position) {
                // The parameter shadows the field, so the assignment must be qualified.
                PhotoViewerActivity.this.position = position;
                String path = fileList.get(position);
                titleText.setText(getTitleFromPath(path));
                // Example with 4 files: landing on index 0 shows the first-one toast, index 3
                // shows the last-one toast, and indexes 1 and 2 show nothing; a single-file list
                // never shows either toast.
                if (pageScrolled && fileList.size() > 1) {
                    if (position == 0) {
                        showToastDialog(getString(R.string.is_the_first_one));
                    } else if (position == fileList.size() - 1) {
                        showToastDialog(getString(R.string.is_the_last_one));
                    }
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
        outState.putStringArrayList(KEY_FILE_LIST, fileList);
        outState.putInt(KEY_FILE_POS, position);
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back only restores the bars; a back press made while not in fullscreen
        // closes the screen.
        if (fullScreen) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    private void toggleFullScreen() {
        // Each call alternates between hideBars and showBars.
        fullScreen = !fullScreen;
        if (fullScreen) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void clearFullScreenFlag() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

    }

    private void setFullScreenFlag() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        hideBars();

    }

    public void hideBars() {
        // Handles the status bar by API level: on M and Lollipop it sets a black status bar with
        // light-mode helpers, and on Lollipop the Flyme helper is tried only when the MIUI one
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true))
                StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        } else if (Build.VERSION.SDK_INT >= 19) {
            // KitKat: translucent status bar over a black window background
            TypedValue typedValue = new TypedValue();
            // The theme's windowBackground resource is resolved to a colour and painted on the
            // root layout, while the window behind it is set to black.
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int color = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
            rootLayout.setBackgroundColor(color);
        }
        // Returns before touching any view if the containers have not been looked up yet.
        if (bottomContainer == null || topContainer == null) {
            return;
        }
        pageTitleBar.setVisibility(View.INVISIBLE);
        topContainer.setBackgroundColor(getResources().getColor(R.color.black));
        bottomContent.setVisibility(View.INVISIBLE);
        bottomLine.setVisibility(View.INVISIBLE);
        bottomContainer.setBackgroundColor(getResources().getColor(R.color.black));
        // topContainer's bottom edge serves as the slide distance, so moving it up by that amount
        // puts it fully above the screen top; e.g. a bottom at 200 px animates translationY from 0
        // to -200 over 300 ms.
        int statusBarHeight = topContainer.getBottom();
        topContainer.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(topContainer, "translationY", 0, -statusBarHeight);
        animator.setDuration(300);
        animator.start();
        // The bottom bar slides down by its own height, from 0 to that height, to leave the
        // screen.
        int navigationBarHeight = bottomContainer.getHeight();
        bottomContainer.clearAnimation();
        animator = ObjectAnimator.ofFloat(bottomContainer, "translationY", 0, navigationBarHeight);
        animator.setDuration(300);
        animator.start();
        // The pager turns black in fullscreen and is set back to transparent by showBars.
        viewPager.setBackgroundColor(getResources().getColor(R.color.black));
    }

    public void showBars() {
        // Mirrors hideBars with the primary colour; on Lollipop both vendor helpers are called
        // here whatever the MIUI result is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtils.setStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true);
            StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        } else if (Build.VERSION.SDK_INT >= 19) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int color = getResources().getColor(typedValue.resourceId);
            int cl = getResources().getColor(typedValue.resourceId);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // On KitKat, a successful MIUI or Flyme light-mode call gives the window the theme
            // background colour; otherwise it gets a fixed opaque grey.
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(color));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(color));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 207, 207, 207)));
            }
            rootLayout.setBackgroundColor(cl);
        }
        if (bottomContainer == null || topContainer == null) {
            return;
        }
        pageTitleBar.setVisibility(View.VISIBLE);
        topContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        bottomContent.setVisibility(View.VISIBLE);
        bottomLine.setVisibility(View.VISIBLE);
        bottomContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        int statusBarHeight = topContainer.getBottom();
        topContainer.clearAnimation();
        // Animates from the hidden offsets back to 0; the distances are re-measured here, so they
        // follow the current layout.
        ObjectAnimator animator = ObjectAnimator.ofFloat(topContainer, "translationY", -statusBarHeight, 0);
        animator.setDuration(300);
        animator.start();
        int navigationBarHeight = bottomContainer.getHeight();
        bottomContainer.clearAnimation();
        animator = ObjectAnimator.ofFloat(bottomContainer, "translationY", navigationBarHeight, 0);
        animator.setDuration(300);
        animator.start();
        viewPager.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    public void showSystemUi() {
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        uiFlags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    public void hideSystemUi() {
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    @Override
    public void onClick(View v) {
        // The return button reuses onBackPressed, including its fullscreen handling.
        if (v.getId() == R.id.page_return) {
            onBackPressed();
        } else if (v.getId() == R.id.page_delete) {
            deleteCurrent();
        } else if (v.getId() == R.id.page_publish) {
            // Publishes only the current file, passing the cache entry for its path as a
            // one-element array.
            String path = fileList.get(position);
            PublishActivity.launchPictures(this, new DBLocalMediaItem[]{mediaManager.getLocalMediaItem(path)});
        }
    }

    private void deleteCurrent() {
        // Removes the cache record right away, deletes the file on a background thread, and
        // broadcasts the path locally. The path is removed from fileList even when no cache item
        // exists.
        String path = fileList.get(position);
        final DBLocalMediaItem item = mediaManager.getLocalMediaItem(path);
        if (item != null) {
            mediaManager.deleteLocalMediaItem(item);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File f = new File(item.getPath());// 新建一个File对象，将图片地址传入
                    if (f.exists()) {
                        try {
                            f.delete();// 删除
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            // Receivers must register for this exact action string and read the path from the
            // fileName extra.
            Intent intent = new Intent("com.mibetro.midrive.app.ui.fragment.FragmentLocalGallery.delete.file");
            intent.putExtra("fileName", path);
            localBroadcastManager.sendBroadcast(intent);
        }
        // remove(Object) drops the first matching path; the adapter is then refreshed and the
        // index clamped. E.g. deleting index 3 of four files leaves three, so position becomes 2
        // and the title shows that file. Deleting the only file finishes the activity.
        fileList.remove(path);
        showToastDialog(getString(R.string.delete_success));
        if (fileList.size() <= 0) {
            finish();
        } else {
            adapter.notifyDataSetChanged();
            if (position >= fileList.size()) {
                position = fileList.size() - 1;
            }
            if (position < 0) {
                position = 0;
            }
            titleText.setText(getTitleFromPath(fileList.get(position)));
        }
    }

    /**
     * Takes the cache item's name, drops everything up to the last '/', then strips the extension
     * only when a dot appears after the first character; e.g. "dir/IMG_01.jpg" gives "IMG_01",
     * while ".hidden" stays ".hidden". The path needs a cache entry.
     */
    public String getTitleFromPath(String path) {
        DBLocalMediaItem item = mediaManager.getLocalMediaItem(path);
        String title = item.getName().substring(item.getName().lastIndexOf("/") + 1);
        if (title.lastIndexOf(".") > 0) {
            title = title.substring(0, title.lastIndexOf("."));
        }
        return title;
    }

}
