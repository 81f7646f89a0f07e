/*
 * Shows the media items held in LocalMediaCache as pictures and videos in a tabbed pager, either
 * as a two-tab browser or as a single-tab picker chosen by intent flags or saved state. onCreate
 * reads the mode flags, builds the needed LocalGalleryFragment instances, attaches
 * GalleryPagerAdapter and starts loadLocalMedia. The background load removes cache entries whose
 * files are gone, filters the rest and hands each item to a fragment on the main thread;
 * onMediaLoaded then refreshes the fragments and, in picker modes, enters pick or publish mode at
 * once. pickItems ends a pick by returning a result intent or launching PublishActivity, and the
 * locked flag set by setLoading blocks delete and publish entry while loading.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.fragment.LocalGalleryFragment;
import com.mibetro.midrive.base.ui.view.NoScrollViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalGalleryActivity extends BaseActivity implements LocalGalleryFragment.GalleryListener {

    public static final String PICK_PHOTO = "pickPhoto";
    public static final String PICK_PHOTO_LIMIT = "pickPhotoLimit";
    public static final String PICK_SELECTED = "pickSelected";
    public static final String PICK_VIDEO = "pickVideo";
    public static final String PICK_FILTER = "pickFilter";
    public static final String MYZONE_PICK_PHOTO = "myzone_pickPhoto";
    public static final String MYZONE_PICK_VIDEO = "myzone_pickVideo";
    private static final String PICK_TRIM_VIDEO = "pickTrimVideo";
    private TabPageIndicator tabIndicator;
    private NoScrollViewPager viewPager;
    private LocalGalleryFragment videoFragment;
    private LocalGalleryFragment pictureFragment;
    private GalleryPagerAdapter pagerAdapter;
    private LocalMediaCache mediaDao;
    private boolean pickPhotoMode;
    /**
     * Exact paths to leave out of the list; an item is dropped in addItem when its path equals one
     * of these strings.
     */
    private ArrayList<String> filterPaths;
    /**
     * Paths shown as already selected, applied only in pickPhotoMode when picture items are
     * inserted.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Passed to the picture fragment as maxPublishPictureCount; defaults to 9 when neither the
     * intent nor the saved state carries it.
     */
    private int photoLimit;
    private boolean pickVideoMode;
    private boolean pickTrimVideoMode;
    private boolean myZonePickVideo;
    private boolean myZonePickPhoto;
    /**
     * Index of the selected page, kept by the page change listener and used to ask the adapter for
     * the visible fragment.
     */
    private int currentPage;
    private boolean unusedFlag;
    // Per page: whether the fragment restored by the FragmentManager must be replaced
    private SparseArray<Boolean> pageRecreate = new SparseArray<>();
    /**
     * Set by setLoading; while true, enterDeleteMode and publishSelection return without acting.
     */
    private boolean locked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_gallery);

        tabIndicator = (TabPageIndicator) setTitleContainerLayout(R.layout.browser_custom_title).findViewById(R.id.indicator);
        viewPager = (NoScrollViewPager) findViewById(R.id.pager);

        // Mode flags come back from onSaveInstanceState; "recreate" is always saved as true there,
        // so both pages are marked for fragment replacement after a restore.
        if (savedInstanceState != null) {
            pickPhotoMode = savedInstanceState.getBoolean(PICK_PHOTO);
            filterPaths = savedInstanceState.getStringArrayList(PICK_FILTER);
            selectedPaths = savedInstanceState.getStringArrayList(PICK_SELECTED);
            photoLimit = savedInstanceState.getInt(PICK_PHOTO_LIMIT, 9);
            pickVideoMode = savedInstanceState.getBoolean(PICK_VIDEO);
            pickTrimVideoMode = savedInstanceState.getBoolean(PICK_TRIM_VIDEO);
            myZonePickPhoto = savedInstanceState.getBoolean(MYZONE_PICK_PHOTO);
            myZonePickVideo = savedInstanceState.getBoolean(MYZONE_PICK_VIDEO);
            boolean recreate = savedInstanceState.getBoolean("recreate", false);
            pageRecreate.put(0, recreate);
            pageRecreate.put(1, recreate);
        } else {
            // The trim pick action reads only the filter list, so every other mode flag stays
            // false and only the video page is shown.
            if ("com.mibetro.midrive.action.video.trim.pick".equals(getIntent().getAction())) {
                pickTrimVideoMode = true;
                filterPaths = getIntent().getStringArrayListExtra(PICK_FILTER);
            } else {
                pickPhotoMode = getIntent().getBooleanExtra(PICK_PHOTO, false);
                filterPaths = getIntent().getStringArrayListExtra(PICK_FILTER);
                selectedPaths = getIntent().getStringArrayListExtra(PICK_SELECTED);
                photoLimit = getIntent().getIntExtra(PICK_PHOTO_LIMIT, 9);
                pickVideoMode = getIntent().getBooleanExtra(PICK_VIDEO, false);
                myZonePickPhoto = getIntent().getBooleanExtra(MYZONE_PICK_PHOTO, false);
                myZonePickVideo = getIntent().getBooleanExtra(MYZONE_PICK_VIDEO, false);
            }
            pageRecreate.put(0, false);
            pageRecreate.put(1, false);
        }

        // The picture fragment is skipped only when pickPhotoMode and myZonePickPhoto are both
        // false and pickVideoMode or pickTrimVideoMode is set; with no flag set, both fragments
        // exist for browsing.
        if (pickPhotoMode || myZonePickPhoto
                || (!myZonePickPhoto && !pickPhotoMode && !pickVideoMode && !pickTrimVideoMode)) {
            if (pictureFragment == null) {
                pictureFragment = new LocalGalleryFragment();
                Bundle args = new Bundle();
                // Type 1 marks pictures and type 0 videos, the same codes used to query the cache
                // and to route items in dispatchMediaItem.
                args.putShort("type", (short) 1);
                args.putInt("maxPublishPictureCount", photoLimit);
                pictureFragment.setArguments(args);
                pictureFragment.setListener(this);
            }
        }
        // The video fragment is skipped only when pickPhotoMode is set with no video flag, so in
        // myZonePickPhoto mode it is created as well.
        if (pickVideoMode || myZonePickVideo || pickTrimVideoMode
                || (!myZonePickVideo && !pickPhotoMode && !pickVideoMode && !pickTrimVideoMode)) {
            if (videoFragment == null) {
                videoFragment = new LocalGalleryFragment();
                Bundle args = new Bundle();
                args.putShort("type", (short) 0);
                videoFragment.setArguments(args);
                videoFragment.setListener(this);
            }
        }

        mediaDao = LocalMediaCache.getInstance(this);

        // The first page is selected on start; onPageSelected keeps currentPage in step
        // afterwards.
        currentPage = 0;
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager, currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                // The edit button depends on whether the newly shown fragment has items, so it is
                // checked again on every page change.
                onGalleryContentChanged();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        loadLocalMedia();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tells the next onCreate that the FragmentManager will restore its own page fragments,
        // which instantiateItem must swap for the activity's instances.
        outState.putBoolean("recreate", true);
        outState.putBoolean(PICK_PHOTO, pickPhotoMode);
        outState.putStringArrayList(PICK_FILTER, filterPaths);
        outState.putStringArrayList(PICK_SELECTED, selectedPaths);
        outState.putInt(PICK_PHOTO_LIMIT, photoLimit);
        outState.putBoolean(PICK_VIDEO, pickVideoMode);
        outState.putBoolean(PICK_TRIM_VIDEO, pickTrimVideoMode);
        outState.putBoolean(MYZONE_PICK_VIDEO, myZonePickVideo);
        outState.putBoolean(MYZONE_PICK_PHOTO, myZonePickPhoto);
    }

    @Override
    public void onGalleryContentChanged() {
        // getItem returns the activity's fragment fields, not a FragmentManager lookup, so this
        // checks the instance this activity fills with items.
        if (((LocalGalleryFragment) pagerAdapter.getItem(currentPage)).hasItems()) {
            setMoreButton(R.drawable.ic_home_edit, actionClickListener);
        } else {
            hideMoreButton();
        }
    }

    @Override
    public void onModeEnded() {
        // Any picker mode closes the activity when the fragment's mode ends; browse mode stays
        // open.
        if (pickPhotoMode || pickVideoMode || pickTrimVideoMode || myZonePickVideo || myZonePickPhoto) {
            finish();
        }
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enterDeleteMode();
        }
    };

    public void enterDeleteMode() {
        if (locked) {
            return;
        }
        // The visible page's fragment comes from the adapter, which maps single-page modes to
        // their one fragment.
        if (pagerAdapter.getItem(viewPager.getCurrentItem()) == pictureFragment)
            pictureFragment.enterDeleteMode();
        else
            videoFragment.enterDeleteMode();
    }

    /**
     * Enters pick mode for pictures or publish mode for videos; single-page modes use their fixed
     * fragment, and browse mode picks by page, where page 0 is pictures.
     */
    public void publishSelection() {
        if (locked) {
            return;
        }
        if (pickPhotoMode || myZonePickPhoto) {
            pictureFragment.enterPickMode();
        } else if (pickVideoMode || myZonePickVideo || pickTrimVideoMode) {
            videoFragment.enterPublishMode();
        } else {
            if (viewPager.getCurrentItem() == 0)
                pictureFragment.enterPickMode();
            else
                videoFragment.enterPublishMode();
        }
    }

    private void loadLocalMedia() {
        // Cache queries and file checks run in doInBackground; each surviving item goes through
        // publishProgress so fragments are changed only on the main thread via onProgressUpdate.
        new AsyncTask<String, DBLocalMediaItem, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // Pictures load when pickPhotoMode is set or none of pickPhotoMode, pickVideoMode
                // and pickTrimVideoMode is, which covers browse mode and both myZone modes.
                if (pickPhotoMode || (!pickPhotoMode && !pickVideoMode && !pickTrimVideoMode)) {
                    List<DBLocalMediaItem> photoList = mediaDao.getLocalMediaItemsByType((short) 1);
                    if (photoList != null && photoList.size() > 0) {
                        for (DBLocalMediaItem photo : photoList) {

                            // Drop database entries whose file no longer exists
                            if (!new File(photo.getPath()).exists()) {
                                mediaDao.deleteLocalMediaItem(photo);
                            } else {
                                publishProgress(photo);
                            }
                        }
                    }
                }
                // Videos load under the same rule with pickVideoMode or pickTrimVideoMode in place
                // of pickPhotoMode, so a plain photo pick loads no videos.
                if (pickVideoMode || pickTrimVideoMode || (!pickPhotoMode && !pickVideoMode && !pickTrimVideoMode)) {
                    List<DBLocalMediaItem> videoList = mediaDao.getLocalMediaItemsByType((short) 0);
                    if (videoList != null && videoList.size() > 0) {
                        for (DBLocalMediaItem video : videoList) {

                            if (!new File(video.getPath()).exists()) {
                                mediaDao.deleteLocalMediaItem(video);
                            } else {
                                publishProgress(video);
                            }
                        }
                    }
                }
                // The result is always true; onPostExecute passes it on, but onMediaLoaded does
                // not read it.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onLoadFinished(result);
            }

            @Override
            protected void onProgressUpdate(DBLocalMediaItem... values) {
                addItem(values);
            }

            protected void onLoadFinished(Boolean result) {
                onMediaLoaded();
            }

            // publishProgress is called with one item at a time, so only values[0] is checked; for
            // example a filter of "/a.mp4" skips an item whose path is exactly "/a.mp4".
            protected void addItem(DBLocalMediaItem... values) {

                if (filterPaths != null) {
                    for (String path : filterPaths) {
                        if (path.equals(values[0].getPath())) {
                            return;
                        }
                    }
                }
                dispatchMediaItem(values[0]);
            }
        }.execute();
    }

    /**
     * Runs after all items were dispatched; refreshContent is called on each fragment that exists,
     * as a single-page mode may leave one null.
     */
    private void onMediaLoaded() {
        if (videoFragment != null) {
            videoFragment.refreshContent();
        }
        if (pictureFragment != null) {
            pictureFragment.refreshContent();
        }
        // In picker modes the visible fragment goes straight into pick or publish mode when it has
        // items; otherwise the user sees the publish_empty message.
        if (pickPhotoMode || pickVideoMode || pickTrimVideoMode || myZonePickPhoto || myZonePickVideo) {
            if (((LocalGalleryFragment) pagerAdapter.getItem(currentPage)).hasItems()) {
                publishSelection();
            } else {
                showToastDialog(getString(R.string.publish_empty));
            }
        }

    }

    private void dispatchMediaItem(DBLocalMediaItem values) {
        // Type 0 goes to the video fragment; any other type is treated as a picture.
        if (values.getType().shortValue() == 0) {
            videoFragment.addMediaItem(values);
        } else {
            boolean selected = false;
            // Preselection applies only to picture picking in pickPhotoMode; a path equal to one
            // in selectedPaths is inserted as selected.
            if (pickPhotoMode && selectedPaths != null)
                for (String path : selectedPaths) {
                    if (path.equals(values.getPath())) {
                        selected = true;
                        break;
                    }
                }
            pictureFragment.insertMediaItem(values, selected);
        }
    }

    public class GalleryPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base adapter either finds a fragment already in the FragmentManager by its tag
            // or calls getItem; after a restore it finds the restored instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // After a state restore, swap the restored fragment for the one held by the activity
            if (pageRecreate.get(position)) {
                String tag = fragment.getTag();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                fragment = getItem(position);
                ft.add(container.getId(), fragment, tag);
                ft.attach(fragment);
                ft.commit();
                // Cleared so the swap happens once per page; positions 0 and 1 are always put in
                // onCreate, so get never returns null here.
                pageRecreate.put(position, false);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Photo picking flags are checked first, then video picking flags; only in browse mode
            // does the position decide, with 0 for pictures and 1 for videos.
            return (pickPhotoMode || myZonePickPhoto) ? pictureFragment :
                    ((pickVideoMode || pickTrimVideoMode || myZonePickVideo) ? videoFragment :
                            (position == 0 ? pictureFragment : videoFragment));
        }

        @Override
        public int getCount() {
            // Any picker flag leaves a single page, so position is always 0 and getItem returns
            // that mode's fragment.
            return pickPhotoMode || pickVideoMode || pickTrimVideoMode || myZonePickVideo || myZonePickPhoto ? 1 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (pickPhotoMode || myZonePickPhoto) ? getString(R.string.my_picture) :
                    ((pickVideoMode || pickTrimVideoMode || myZonePickVideo) ? getString(R.string.my_video) :
                            position == 0 ? getString(R.string.my_picture) : getString(R.string.my_video));
        }
    }

    /**
     * Blocks delete and publish entry, disables the tabs and stops paging for the duration of the
     * load.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            showLoading();
        } else {
            hideLoadingDialog();
        }
        this.locked = loading;
        tabIndicator.setEnabled(!loading);
        viewPager.setNoScroll(loading);

    }

    public void setPagingEnabled(boolean enabled) {
        viewPager.setNoScroll(!enabled);
    }

    /**
     * Null or empty selections do nothing; the checks run in order myZone photo, myZone video,
     * trim, then plain photo or video pick.
     */
    public void pickItems(short type, DBLocalMediaItem... selections) {
        if (selections != null && selections.length > 0) {
            if (myZonePickPhoto) {
                PublishActivity.launchPictures(this, selections);
                return;
            }
            if (myZonePickVideo) {
                // The video publish screen is opened only on API level 18 or higher; older devices
                // get the cant_open message.
                if (Build.VERSION.SDK_INT < 18) {
                    showToastDialog(getString(R.string.cant_open));
                    return;
                }
                // Only the first selected video is published.
                PublishActivity.launchVideo(this, selections[0]);
                return;
            }
            if (pickTrimVideoMode) {
                Intent intent = new Intent();
                intent.putExtra("file", selections[0].getPath());
                // Uses the item's creation timestamp as the video start, falling back to the
                // current time when it is null.
                intent.putExtra("videoStart", selections[0].getCreateTimeStamp() != null ? selections[0].getCreateTimeStamp().longValue() : System.currentTimeMillis());
                intent.putExtra("hevc", selections[0].getHevc());
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
            // Browse mode has no caller waiting for a result, so the selection is ignored.
            if (!pickPhotoMode && !pickVideoMode) {
                return;
            }
            ArrayList<String> fileList = new ArrayList<String>();
            if (selections != null) {
                for (DBLocalMediaItem info : selections) {
                    // The result carries file names from getName, not full paths.
                    fileList.add(info.getName());
                }
            }
            Intent intent = new Intent();
            intent.putStringArrayListExtra("fileNameList", fileList);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
