/*
 * Shows a device's media sources as pages, one BrowserFragment per MeidaSourcesNode, with tabs
 * when there is more than one page. onCreate builds a fresh fragment for each node, keyed by node,
 * and MediaPagerAdapter serves them by position. After recreation, the adapter swaps these fresh
 * fragments in for the ones the FragmentManager restored. A presenter chosen by platform name
 * works on the same node list. Fragments report content changes so the title bar's edit button
 * follows whether the current page has items.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.ui.fragment.BrowserFragment;
import com.mibetro.dashcam.ui.presenter.CancelablePresenter;
import com.mibetro.dashcam.ui.presenter.impl.MediaBrowserPresenter;
import com.mibetro.dashcam.ui.presenter.impl.MediaSourcesPresenter;
import com.mibetro.midrive.base.ui.view.NoScrollViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends BaseDeviceActivity implements BrowserFragment.ContentListener {

    public static final String MEDIA_SOURCES_KEY = "meidia_sources";

    private ArrayList<MeidaSourcesNode> mediaSources = new ArrayList<MeidaSourcesNode>();

    private NoScrollViewPager viewPager;
    private TabPageIndicator tabIndicator;

    private Map<MeidaSourcesNode, BrowserFragment> fragments = new HashMap<>();
    /**
     * Per page index: true while the fragment restored by the system still needs replacing;
     * instantiateItem clears it after the swap.
     */
    private SparseArray<Boolean> recreateFlags = new SparseArray<Boolean>();

    private int currentPage;

    private CancelablePresenter presenter;

    private boolean editing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_browser);

        if (savedInstanceState != null) {
            if(mediaSources != null){
                mediaSources.clear();
            }
            mediaSources = savedInstanceState.getParcelableArrayList(MEDIA_SOURCES_KEY);
            // The flag is true whenever state was saved, so each page's restored fragment gets
            // replaced once.
            boolean recreate = savedInstanceState.getBoolean("recreate", false);
            for(int i=0; i<mediaSources.size(); i++){
                recreateFlags.put(i, recreate);
            }
        } else {
            if(mediaSources != null){
                mediaSources.clear();
            }
            // The list must come with the intent; its order fixes page positions, titles and the
            // indices in recreateFlags.
            mediaSources = getIntent().getParcelableArrayListExtra(MEDIA_SOURCES_KEY);
            for(int i=0; i<mediaSources.size(); i++){
                recreateFlags.put(i, false);
            }
        }

        // Fragments are made here on every create, recreation included, so each has its arguments
        // and this activity as content listener; stale restored ones are dropped in
        // instantiateItem.
        for (MeidaSourcesNode meidaSourcesNode : mediaSources) {
            BrowserFragment browserFragment = new BrowserFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("sources", meidaSourcesNode);
            bundle.putString("plugin",getPlatform());
            browserFragment.setArguments(bundle);
            browserFragment.setContentListener(this);
            fragments.put(meidaSourcesNode, browserFragment);
        }

        MediaPagerAdapter pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        viewPager = (NoScrollViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        currentPage = 0;
        // Only with several pages is tabIndicator created, and methods below check the size before
        // touching it. A single page gets no swiping and uses its page title as the screen title.
        if(mediaSources.size() > 1) {
            View customTitle = setTitleContainerLayout(R.layout.dc_browser_custom_title);
            tabIndicator = (TabPageIndicator) customTitle.findViewById(R.id.indicator);
            tabIndicator.setViewPager(viewPager, currentPage);
        }else {
            viewPager.setNoScroll(true);
            setTitle(pagerAdapter.getPageTitle(currentPage));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                BrowserActivity.this.onFragmentContentChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // These four platform names use MediaSourcesPresenter; any other, including a null
        // platform, falls back to MediaBrowserPresenter.
        if (("MAIHisiDashCam".equals(getPlatform()))
                || ("MAIHisiMirrorDashCam".equals(getPlatform()))
                || ("MAIHisiDashCam2".equals(getPlatform()))
                || ("MAIStreamMediaDashCam".equals(getPlatform()))) {
            presenter = new MediaSourcesPresenter(this, mediaSources);
        } else {
            presenter = new MediaBrowserPresenter(this, mediaSources);
        }

        viewPager.setKeepScreenOn(true);
    }

    public BrowserFragment getFragment(MeidaSourcesNode meidaSourcesNode) {
        return fragments.get(meidaSourcesNode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.setKeepScreenOn(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("recreate", true);
        outState.putParcelableArrayList(MEDIA_SOURCES_KEY, mediaSources);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first, calls cancel on the presenter.
        presenter.cancel();
    }

    /**
     * While editing, tabs are disabled and swiping is blocked so the page cannot change under a
     * selection. With one page nothing changes, since that page never scrolls.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        if(mediaSources.size() > 1) {
            tabIndicator.setEnabled(!editing);
            viewPager.setNoScroll(editing);
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled){
        if(mediaSources.size() > 1) {
            viewPager.setNoScroll(!swipeEnabled);
        }
    }

    /**
     * Bound to the title's edit button. It is ignored while already editing; otherwise it puts the
     * page the pager shows into select mode.
     */
    public void performAction() {
        if (editing) {
            return;
        }

        MeidaSourcesNode meidaSourcesNode = mediaSources.get(viewPager.getCurrentItem());
        BrowserFragment fragment = fragments.get(meidaSourcesNode);
        fragment.enterSelectMode();
    }

    @Override
    public void onFragmentContentChanged() {
        BrowserFragment fragment = fragments.get(mediaSources.get(currentPage));

        if (fragment.hasItems()) {
            setMoreButton(R.drawable.ic_home_edit, actionClickListener);
        } else {
            hideMoreButton();
        }
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performAction();
        }
    };

    public class MediaPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // After recreation, swap the restored fragment for the freshly built one
            if (recreateFlags.get(position)) {
                // Reusing the restored fragment's tag keeps the pager able to find the new
                // fragment by that tag on later instantiations.
                String tag = fragment.getTag();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                Fragment newFragment = getItem(position);
                transaction.add(container.getId(), newFragment, tag);
                transaction.attach(newFragment);
                transaction.commit();
                // Cleared so the swap happens once per page; later calls return what the manager
                // already holds.
                recreateFlags.put(position, false);
                return newFragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment built in onCreate rather than a new one, so the same instance
            // serves every lookup of a position.
            MeidaSourcesNode meidaSourcesNode = mediaSources.get(position);
            return fragments.get(meidaSourcesNode);
        }

        @Override
        public int getCount() {
            return mediaSources.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            MeidaSourcesNode meidaSourcesNode = mediaSources.get(position);
            // For these three platforms, pages split by camera: the Picture directory is photos,
            // camera 0 is the front video and any other camera is the rear video.
            if ("MJMirrorDashCam".equals(getPlatform())
                    || "MAIHisiMirrorDashCam".equals(getPlatform())
                    || "MAIStreamMediaDashCam".equals(getPlatform())) {
                if ("Picture".equals(meidaSourcesNode.mDirectory)) {
                    return getString(R.string.photo);
                }
                if (meidaSourcesNode.mCameraId == 0) {
                    return getString(R.string.dc_browser_front_video);
                }
                return getString(R.string.dc_browser_rear_video);
            } else {
                // Other platforms title pages by directory name; any name not listed falls back to
                // the photo title.
                if ("Normal".equals(meidaSourcesNode.mDirectory)) {
                    return getString(R.string.dc_normal_video);
                }
                if ("Event".equals(meidaSourcesNode.mDirectory)) {
                    return getString(R.string.dc_event_video);
                }
                if ("Monitor".equals(meidaSourcesNode.mDirectory)) {
                    return getString(R.string.dc_park_video);
                }
                if ("TimeLaspe".equals(meidaSourcesNode.mDirectory)) {
                    return getString(R.string.dc_time_lapse_video);
                }
                return getString(R.string.photo);
            }
        }

    }
}
