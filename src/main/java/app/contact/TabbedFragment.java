/*
 * Hosts the two call-log lists, all calls and missed calls, which are kept in HomeApplication's
 * shared slots. onCreateView creates any missing list, sets types 0 and 1 and shows the all-calls
 * list in the R.id.rearrange container. It also links a TabLayout to a ViewPager fed by a
 * TabPagerAdapter. Selecting a tab replaces the container's fragment with the matching list and
 * records an analytics event. A showSecondTab call made before the view exists is remembered in
 * pendingSwitch and replayed at the end of onCreateView.
 */
package app.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.phone.AnalyticsTracker;
import app.ui.TabPagerAdapter;

import com.fendador.cablemobile.dial3.HomeApplication;
import com.fendador.cablemobile.dial3.R;
import com.google.android.material.tabs.TabLayout;

public class TabbedFragment extends Fragment {
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Tab position 0 or 1, written by the tab listener and read by refreshSelectedTab.
     */
    private int selectedTab = 0;
    private final int firstTabIndex = 1;
    private final int secondTabIndex = 2;
    /**
     * Mirrors the selected position plus one: position 0 gives 1 and position 1 gives 2.
     */
    private int currentTabIndex = firstTabIndex;
    private boolean pendingSwitch = false;

    private void showFragment(Fragment fragment) {
        if (getParentFragmentManager() != null) {
            // Replace removes whatever fragment is already in the container. The commit is
            // scheduled, not run at once.
            getParentFragmentManager().beginTransaction().replace(R.id.rearrange, fragment, "").commit();
        }
    }

    private TabLayout.OnTabSelectedListener createTabListener() {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions other than 0 and 1 only update selectedTab.
                selectedTab = tab.getPosition();
                switch (tab.getPosition()) {
                    case 0:
                        currentTabIndex = firstTabIndex;
                        showFragment(HomeApplication.getAllCallsFragment());
                        AnalyticsTracker.recordEvent("発着信履歴画面","タブ","すべて");
                        break;
                    case 1:
                        currentTabIndex = secondTabIndex;
                        showFragment(HomeApplication.getMissedCallsFragment());
                        AnalyticsTracker.recordEvent("発着信履歴画面","タブ","不在着信");
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };
    }

    private void refreshSecondPage() {
        // Only scrolls the missed list, which does nothing if that list has no view yet.
        HomeApplication.getMissedCallsFragment().scrollToTop();
    }

    /**
     * A list created here gets no call type, so it keeps type 0 until onCreateView sets it.
     * restartLoader does nothing for a list that is not attached or lacks the permission.
     */
    public void initPages() {
        if (HomeApplication.getAllCallsFragment() == null) {
            HomeApplication.setAllCallsFragment(new CallLogFragment());
        }
        if (HomeApplication.getMissedCallsFragment() == null) {
            HomeApplication.setMissedCallsFragment(new CallLogFragment());
        }

        HomeApplication.getAllCallsFragment().restartLoader();
        HomeApplication.getMissedCallsFragment().restartLoader();
    }

    public void showSecondTab() {
        if (viewPager != null) {
            // Moves the pager to page 1, which the linked tab layout follows.
            viewPager.setCurrentItem(1);
            refreshSecondPage();
        } else {
            // viewPager only exists after onCreateView, so the switch is deferred.
            pendingSwitch = true;
        }
    }

    public void refreshSelectedTab() {
        // Any other value changes nothing.
        if (selectedTab == 0) {
            HomeApplication.getAllCallsFragment().updateCallIcons();
        } else if (selectedTab == 1) {
            HomeApplication.getMissedCallsFragment().updateCallIcons();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.call_tab_main, container, false);
        if (HomeApplication.getAllCallsFragment() == null) {
            HomeApplication.setAllCallsFragment(new CallLogFragment());
        }
        // Set before the list is shown, so that its first load queries every call.
        HomeApplication.getAllCallsFragment().setCallType(0);
        showFragment(HomeApplication.getAllCallsFragment());

        if (HomeApplication.getMissedCallsFragment() == null) {
            HomeApplication.setMissedCallsFragment(new CallLogFragment());
        }
        // The missed-calls list is created and typed here but not shown. It is shown when the
        // tab listener switches to position 1.
        HomeApplication.getMissedCallsFragment().setCallType(1);

        // The adapter works with the parent fragment manager and the application context.
        pagerAdapter = new TabPagerAdapter(getActivity().getApplicationContext(), getParentFragmentManager(), "");
        pagerAdapter.setTabLayoutRes(R.layout.tab_pictophone);

        pagerAdapter.addTab(HomeApplication.getAllCallsFragment(), getString(R.string.label_call_log_type_all), 0);
        pagerAdapter.addTab(HomeApplication.getMissedCallsFragment(), getString(R.string.label_call_log_type_missed), 0);

        // Built in code with a fixed id, and used here only to feed the tab layout.
        viewPager = new ViewPager(getActivity().getApplicationContext());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setId(R.id.tab_view_pager);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tabs are built from the adapter's two pages, and the listener set next handles their
        // selection.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(createTabListener());

        // Custom view with enlarged text for each tab
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View tabView = pagerAdapter.createTabView(i);

            TextView txt = (TextView) tabView.findViewById(R.id.tab_text);
            // setTextSize with one argument uses scaled pixels.
            txt.setTextSize(36);
            tab.setCustomView(tabView);
        }

        tabLayout.requestFocus();

        // Replays a showSecondTab call that arrived before viewPager existed.
        if (pendingSwitch) {
            pendingSwitch = false;
            showSecondTab();
        }

        return rootView;
    }
}
