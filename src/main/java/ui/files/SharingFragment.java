/*
 * Shows two tabs, "Shared for me" and "Shared by me", in a ViewPager linked to a TabLayout, and
 * hides the activity's floating action button while it is shown. An item passed to createWithItem
 * goes to the first tab, which then opens at that item's folder.
 */
package ui.files;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.strategeens.geens.R;

import model.FileItem;

public class SharingFragment extends android.support.v4.app.Fragment {

    private ViewPager viewPager;

    private TabLayout tabLayout;

    public static SharingFragment newInstance() {
        return new SharingFragment();
    }

    public static SharingFragment createWithItem(FileItem scrollTarget) {
        SharingFragment fragment = new SharingFragment();
        Bundle args = new Bundle();
        args.putParcelable("scroll_to_item", scrollTarget);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets this fragment add items to the activity's options menu.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.f_sharing, container, false);
        // The button belongs to the activity's layout, not to this fragment's view, so it is
        // looked up on the activity.
        FloatingActionButton fab = (FloatingActionButton) getActivity()
                .findViewById(R.id.fab);
        fab.hide();
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Called after the pager has its adapter, so the tabs are built from the adapter's page
        // titles.
        tabLayout.setupWithViewPager(viewPager);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        SharingPagerAdapter adapter = new SharingPagerAdapter(getChildFragmentManager());
        // null when the screen was opened through newInstance, which sets no arguments.
        FileItem item = getArguments() != null ? getArguments().getParcelable("scroll_to_item") : null;
        // The order of addFragment calls sets the tab order, so this page is position 0.
        adapter.addFragment(SharedWithMeFragment.newInstance(item), "Shared for me");
        adapter.addFragment(SharedByMeFragment.newInstance(), "Shared by me");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps pages and titles in two parallel lists, so a page and its title always share the same
     * index.
     */
    class SharingPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SharingPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
