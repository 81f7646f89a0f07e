/*
 * Shows notices and messages in three tabs (all, unread and read), each a NotifyMsgFragment in a
 * ViewPager tied to a TabPageIndicator in the custom title bar. The unread and read fragments get
 * "notify_status_type" 1 and 2; the all fragment gets no arguments. recreateFlags, filled in
 * setupFragments from the saved "recreate" flag, tells the pager adapter to swap a fragment the
 * FragmentManager restored for this activity's new instance the first time that page is built.
 * setupFragments runs before initViews because the adapter returns these fragment fields.
 */
package com.mibetro.midrive.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.fragment.NotifyMsgFragment;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 公告、消息详细列表界面
 */
public class NotifyMsgActivity extends BaseActivity {
    private static final String TAG = "NotifyMsgActivity";
    private TabPageIndicator tabIndicator;
    private ViewPager viewPager;
    private NotifyMsgFragment allFragment, unreadFragment, readFragment;
    /**
     * Its length sets the page count (3), and its order must match the positions in getItem: all,
     * unread, read.
     */
    private int[] titleResIds = {
            R.string.notify_all_msg_fragmen_name,
            R.string.notify_unread_msg_fragmen_name,
            R.string.notify_read_msg_fragmen_name
    };
    /**
     * Per-page flag saying the restored fragment at that position should be replaced.
     */
    private SparseArray<Boolean> recreateFlags = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_msg);
        setupFragments(savedInstanceState, titleResIds);
        initViews();
    }

    private void setupFragments(Bundle savedInstanceState, int[] titleResIds) {
        if (null != savedInstanceState) {
            // All three pages share the one saved flag, which defaults to false.
            boolean recreate = savedInstanceState.getBoolean("recreate", false);
            recreateFlags.put(0, recreate);
            recreateFlags.put(1, recreate);
            recreateFlags.put(2, recreate);
        } else {
            recreateFlags.put(0, false);
            recreateFlags.put(1, false);
            recreateFlags.put(2, false);
        }
        if (allFragment == null) {
            allFragment = new NotifyMsgFragment();
        }
        if (unreadFragment == null) {
            unreadFragment = new NotifyMsgFragment();
            Bundle unreadBundle = new Bundle();
            // Type 1 selects unread; the read fragment below uses 2.
            unreadBundle.putInt("notify_status_type", 1);
            unreadFragment.setArguments(unreadBundle);
        }
        if (readFragment == null) {
            readFragment = new NotifyMsgFragment();
            Bundle readBundle = new Bundle();
            readBundle.putInt("notify_status_type", 2);
            readFragment.setArguments(readBundle);
        }
    }

    private NotifyPagerAdapter pagerAdapter;

    private void initViews() {
        // The tab strip lives in the custom title layout, not in the content view.
        tabIndicator = (TabPageIndicator) setTitleContainerLayout(R.layout.browser_custom_title)
                .findViewById(R.id.indicator);
        tabIndicator.setEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new NotifyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager, 0);
    }

    private class NotifyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept for the replacement transactions in instantiateItem.
         */
        private FragmentManager fragmentManager;

        public NotifyPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 map to all and unread; every other position returns the read
            // fragment.
            if (position == 0) {
                return allFragment;
            } else if (position == 1) {
                return unreadFragment;
            } else {
                return readFragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the array index in range for any position.
            return getString(titleResIds[position % titleResIds.length]);
        }

        @Override
        public int getCount() {
            return titleResIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager restored under this page's tag
            // rather than the one getItem returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // All three keys are set in setupFragments, so get never returns null for positions 0
            // to 2. A flagged page removes the restored fragment and adds this activity's instance
            // under the same tag, so later lookups by that tag find the new one. Clearing the flag
            // limits this to one swap per page.
            if (recreateFlags.get(position)) {
                String tag = fragment.getTag();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                fragment = getItem(position);
                ft.add(container.getId(), fragment, tag);
                ft.attach(fragment);
                ft.commit();
                recreateFlags.put(position, false);
            }
            return fragment;
        }

        /**
         * Left empty, so pages that scroll away are never removed and all three fragments stay
         * attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
