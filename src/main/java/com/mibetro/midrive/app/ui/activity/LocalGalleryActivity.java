/*
 * Shows local pictures and videos in a two-tab pager, with the picture fragment at position 0 and
 * the video fragment at position 1. Both fragments are built in onCreate with a short "type"
 * argument: 1 for pictures and 0 for videos. A background task reads both media types from the
 * local media database, deletes rows whose files no longer exist, and streams each remaining row
 * to the fragment for its type. When the task finishes, both fragments are told that loading is
 * done. Page changes and fragment callbacks refresh the title-bar edit button, which toggles edit
 * mode on a fragment.
 */
package com.mibetro.midrive.app.ui.activity;

import android.os.AsyncTask;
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
import com.mibetro.midrive.app.db.LocalMediaDatabase;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.fragment.LocalMediaFragment;
import com.mibetro.midrive.base.ui.view.NoScrollViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.List;

public class LocalGalleryActivity extends BaseActivity implements LocalMediaFragment.ActionBarCallback {

    private TabPageIndicator mIndicator;
    private NoScrollViewPager mPager;
    private LocalMediaFragment videoFragment;
    private LocalMediaFragment pictureFragment;
    private GalleryPagerAdapter pagerAdapter;
    private LocalMediaDatabase mediaDb;
    private int currentPage;
    private boolean actionLocked;

    /**
     * Per-page flag keyed by pager position. It tells instantiateItem to swap a fragment restored
     * by the FragmentManager for this activity's own instance, and it is cleared once the swap is
     * done.
     */
    private SparseArray<Boolean> recreateFlags = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_gallery);
        mIndicator = ((TabPageIndicator) setCustomTitleView(
                R.layout.browser_custom_title).findViewById(R.id.indicator));
        mPager = (NoScrollViewPager) findViewById(R.id.pager);

        // When restoring, both pages take the saved "recreate" value. If that key is absent it
        // defaults to false, which behaves like a fresh start.
        if (savedInstanceState != null) {
            boolean flags = savedInstanceState.getBoolean("recreate", false);
            recreateFlags.put(0, flags);
            recreateFlags.put(1, flags);
        } else {
            recreateFlags.put(0, false);
            recreateFlags.put(1, false);
        }

        // These fields are null in a newly created activity, so both fragments are built on every
        // onCreate. The callback lets each fragment ask this activity to update the title bar.
        if (videoFragment == null) {
            videoFragment = new LocalMediaFragment();
            Bundle bundle = new Bundle();
            bundle.putShort("type", (short) 0);
            videoFragment.setArguments(bundle);
            videoFragment.setCallback(this);
        }
        if (pictureFragment == null) {
            pictureFragment = new LocalMediaFragment();
            Bundle bundle = new Bundle();
            bundle.putShort("type", (short) 1);
            pictureFragment.setArguments(bundle);
            pictureFragment.setCallback(this);
        }

        mediaDb = LocalMediaDatabase.getInstance(this);

        currentPage = 0;
        // The adapter returns the two fields above by position, so they must be assigned before
        // the pager asks for pages.
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        mIndicator.setViewPager(mPager, currentPage);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tracking the selected page here keeps updateActionBar pointed at the visible
                // fragment.
                currentPage = position;
                updateActionBar();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        loadLocalMedia();
    }

    @Override
    public void updateActionBar() {
        // getItem returns an existing field rather than building a fragment, so this reads the
        // live instance; for example, currentPage 1 gives videoFragment. The edit button shows
        // only while that fragment reports media.
        LocalMediaFragment currentFragment = (LocalMediaFragment) pagerAdapter.getItem(currentPage);
        if (currentFragment.hasMedia()) {
            setTitleRightButton(R.drawable.ic_home_edit, editClickListener);
        } else {
            hideTitleRightButton();
        }
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            refreshCurrentFragment();
        }
    };

    public void refreshCurrentFragment() {
        // While actionLocked is set, edit taps are ignored.
        if (actionLocked) return;
        // Position 0 holds pictureFragment, matching getItem.
        if (mPager.getCurrentItem() == 0) {
            pictureFragment.toggleEditMode();
        } else {
            videoFragment.toggleEditMode();
        }
    }

    private void loadLocalMedia() {
        // Rows are checked on a background thread. publishProgress hands each kept row to
        // onProgressUpdate on the main thread, and onPostExecute runs once after both queries.
        new AsyncTask<String, DBLocalMediaItem, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // Drop database entries whose files are gone, publish the rest
                List<DBLocalMediaItem> pitems = mediaDb.queryByType((short) 1);
                if (pitems != null && pitems.size() > 0) {
                    for (DBLocalMediaItem pitem : pitems) {
                        DBLocalMediaItem syncPitem = pitem;
                        // A row whose path no longer exists on disk is deleted and not published,
                        // so the fragments never receive it.
                        if (!new File(syncPitem.getPath()).exists()) {
                            mediaDb.delete(syncPitem);
                        } else {
                            publishProgress(syncPitem);
                        }
                    }
                }

                List<DBLocalMediaItem> vitems = mediaDb.queryByType((short) 0);
                if (vitems != null && vitems.size() > 0) {
                    for (DBLocalMediaItem vitem : vitems) {
                        DBLocalMediaItem syncVitem = vitem;
                        if (!new File(syncVitem.getPath()).exists()) {
                            mediaDb.delete(syncVitem);
                        } else {
                            publishProgress(syncVitem);
                        }
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DBLocalMediaItem... values) {
                onMediaProgress(values);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onLoadFinished(success);
            }

            // Each publishProgress call above passes exactly one item, so only the first element
            // is read.
            protected void onMediaProgress(DBLocalMediaItem... items) {
                dispatchMediaItem(items[0]);
            }

            protected void onLoadFinished(Boolean result) {
                reloadFragments();
            }
        }.execute();
    }

    /**
     * Runs after every kept row has been dispatched, so each fragment has all its items before it
     * is told loading ended.
     */
    private void reloadFragments() {
        videoFragment.notifyLoadFinished();
        pictureFragment.notifyLoadFinished();
    }

    private void dispatchMediaItem(DBLocalMediaItem item) {
        // Type 0 goes to the video fragment; any other value goes to the picture fragment.
        if (item.getType().shortValue() == 0)
            videoFragment.addMediaItem(item);
        else
            pictureFragment.addMediaItem(item);
    }

    /**
     * NoScrollViewPager takes the inverse flag, so enable=true allows swiping.
     */
    public void setPagingEnabled(boolean enable) {
        mPager.setNoScroll(!enable);
    }

    /**
     * Serves the two fixed fragments. After recreation it replaces each fragment the
     * FragmentManager restored with the matching field instance, so callbacks and loaded items
     * reach the fragment on screen.
     */
    public class GalleryPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // After recreation, replace the restored fragment with the current instance
            if (recreateFlags.get(position)) {
                // The restored fragment's tag is reused for the replacement, so the next
                // super.instantiateItem lookup by tag finds the new instance.
                String tag = fragment.getTag();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                fragment = getItem(position);
                ft.add(container.getId(), fragment, tag);
                ft.attach(fragment);
                ft.commit();
                // Clearing the flag limits the swap to the first instantiation of that position
                // after recreation.
                recreateFlags.put(position, false);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return pictureFragment;
            else
                return videoFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return getString(R.string.my_picture);
            else
                return getString(R.string.my_video);
        }
    }
}
