/*
 * Hosts two tabs in a ViewPager: all passwords at position 0 and favourites at position 1, both
 * child fragments created by MainPagerAdapter. It holds the static inFolder and favoritesTab
 * flags, which AllPasswordsFragment and the options menu read. It updates the toolbar title and
 * navigation icon as tabs change, and shows only the menu actions that fit the current tab and
 * list mode. Other code reaches the pages through resetAllPasswords, refreshAllPasswords and
 * reloadFavorites, which look the pages up by the tag FragmentPagerAdapter gives them.
 */
package com.garlevel.zpassword.list;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlevel.zpassword.MainActivity;
import com.garlevel.zpassword.R;

/**
 * Displays two tabs: password list and favorites
 */
public class MainPagerFragment extends Fragment {

    /**
     * Public and static because AllPasswordsFragment sets it when entering or leaving a folder and
     * reads it when saving scroll state; true means a folder's contents are shown.
     */
    public static boolean inFolder = false;
    /**
     * Set in onPageSelected and true while the favourites page is selected; it hides the list
     * controls in the options menu.
     */
    private static boolean favoritesTab = false;

    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    public boolean isInFolder() {
        return inFolder;
    }

    public boolean isFavoritesTab() {
        return favoritesTab;
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so position 0
     * finds the all-passwords page. The lookup gives null before that page is created, and then
     * nothing happens.
     */
    public void resetAllPasswords() {
        AllPasswordsFragment passwordsFragment = (AllPasswordsFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        if (passwordsFragment != null) {
            passwordsFragment.resetFolder();
        }
    }

    public void refreshAllPasswords() {
        AllPasswordsFragment passwordsFragment = (AllPasswordsFragment) getChildFragmentManager().
                findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // Also requires the page to be added, since reloadList uses the fragment's activity and
        // loader manager.
        if (passwordsFragment != null && passwordsFragment.isAdded()) {
            passwordsFragment.reloadList();
        }
    }

    public void reloadFavorites() {
        // Position 1 finds the favourites page; a null result, before the page exists, skips the
        // reload.
        FavoritesFragment favoritesFragment = (FavoritesFragment) getChildFragmentManager().
                findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        if (favoritesFragment != null) {
            favoritesFragment.reloadData();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built with the child fragment manager, which is why the page lookups use
        // getChildFragmentManager.
        pagerAdapter = new MainPagerAdapter(this.getResources(), getChildFragmentManager());
    }

    /**
     * Hides the editing actions, then sets the share state: share ends up enabled only when
     * premium is unlocked and no load is running. For example, with premium unlocked and a load
     * running, the first block enables share and the second disables it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_remove).setVisible(false);
        menu.findItem(R.id.action_done_add).setVisible(false);
        menu.findItem(R.id.action_done_edit).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);

        if (MainActivity.premiumUnlocked) {
            menu.findItem(R.id.action_share).setEnabled(true);
        } else {
            menu.findItem(R.id.action_share).setEnabled(false);
        }

        if (MainActivity.loaderRunning) {
            menu.findItem(R.id.action_share).setEnabled(false);
        } else {
            if (MainActivity.premiumUnlocked)
                menu.findItem(R.id.action_share).setEnabled(true);
        }

        // Sort, list-mode and search actions appear only on the all-passwords tab, outside the
        // duplicate views and while no load runs.
        if (!MainActivity.loaderRunning && !MainActivity.samePassword && !MainActivity.sameLogin && !favoritesTab) {
            // Only the sort order not in use is offered: with sortByDate true, the menu shows sort
            // by name.
            if (MainActivity.sortByDate) {
                menu.findItem(R.id.action_sort_name).setVisible(true);
                menu.findItem(R.id.action_sort_date).setVisible(false);
            } else {
                menu.findItem(R.id.action_sort_name).setVisible(false);
                menu.findItem(R.id.action_sort_date).setVisible(true);
            }
            // Inside a folder neither list-mode toggle is shown; at the top level, the one
            // opposite the current listFolder setting appears.
            if (!isInFolder()) {
                if (MainActivity.listFolder) {
                    menu.findItem(R.id.action_list).setVisible(false);
                    menu.findItem(R.id.action_folderlist).setVisible(true);
                } else {
                    menu.findItem(R.id.action_list).setVisible(true);
                    menu.findItem(R.id.action_folderlist).setVisible(false);
                }
            } else {
                menu.findItem(R.id.action_list).setVisible(false);
                menu.findItem(R.id.action_folderlist).setVisible(false);
            }
            menu.findItem(R.id.action_search).setVisible(true);
        } else {
            menu.findItem(R.id.action_sort_name).setVisible(false);
            menu.findItem(R.id.action_sort_date).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_list).setVisible(false);
            menu.findItem(R.id.action_folderlist).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.pager_main, container, false);
        pager = (ViewPager) fragmentView.findViewById(R.id.pager);
        tabLayout = (TabLayout) fragmentView.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);
        pager.setAdapter(pagerAdapter);
        // The floating action button belongs to the activity layout and is made visible each time
        // this fragment builds its view.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The title is MainActivity.currentFolder in both list-tab branches. The navigation icon
        // is animated to true when inside a folder or when both samePassword and sameLogin are
        // set, and to false otherwise, including on the favourites tab.
        if (!favoritesTab) {
            if (!inFolder && (!MainActivity.samePassword || !MainActivity.sameLogin)) {
                toolbar.setTitle(MainActivity.currentFolder);
                toolbar.setSubtitle("");
                ((MainActivity) getActivity()).animateNavigationIcon(false);
            } else {
                toolbar.setTitle(MainActivity.currentFolder);
                toolbar.setSubtitle("");
                ((MainActivity) getActivity()).animateNavigationIcon(true);
            }
        } else {
            ((MainActivity) getActivity()).animateNavigationIcon(false);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching to the list tab clears the title and then applies overrides in order:
                // duplicate password, duplicate login, and last the current folder name, so the
                // later one wins when several apply.
                if (position == 0) {
                    favoritesTab = false;
                    toolbar.setTitle("");
                    toolbar.setSubtitle("");
                    if (MainActivity.samePassword)
                        toolbar.setTitle(R.string.same_password);
                    if (MainActivity.sameLogin)
                        toolbar.setTitle(R.string.same_login);
                    // Rebuilds the menu so onCreateOptionsMenu sees the new favoritesTab value.
                    getActivity().invalidateOptionsMenu();
                    if (isInFolder()) {
                        ((MainActivity) getActivity()).animateNavigationIcon(true);
                        toolbar.setTitle(MainActivity.currentFolder);
                    }
                }
                // The favourites tab always gets its own title and the non-folder navigation icon.
                if (position == 1) {
                    favoritesTab = true;
                    toolbar.setTitle(R.string.favorites);
                    toolbar.setSubtitle("");
                    getActivity().invalidateOptionsMenu();
                    ((MainActivity) getActivity()).animateNavigationIcon(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return fragmentView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshPending requests a single refresh of both lists; it is cleared so later resumes do
        // not reload again.
        if (MainActivity.refreshPending) {
            refreshAllPasswords();
            reloadFavorites();
            MainActivity.refreshPending = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
