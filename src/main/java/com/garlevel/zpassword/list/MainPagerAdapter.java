package com.garlevel.zpassword.list;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.support.v13.app.FragmentPagerAdapter;

import com.garlevel.zpassword.R;

public class MainPagerAdapter extends FragmentPagerAdapter{

    private final Resources resources;

    public MainPagerAdapter(Resources resources, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.resources = resources;
    }

    // Return the total number of pages
    @Override
    public int getCount() {
        // Must match the cases in getItem; any other position gets null.
        return 2;
    }

    // Return the correct fragment for each page of the view pager
    @Override
    public Fragment getItem(int position) {
        // Only called when the manager holds no fragment under the page's tag, so existing pages
        // are reused rather than rebuilt here.
        switch (position) {
            case 0:
                return AllPasswordsFragment.newInstance();
            case 1:
                return FavoritesFragment.newInstance();
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Refresh all fragments when data set changed
        return POSITION_NONE;
    }

    // Return the correct title for each page of the view pager
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            // Position 0 and any unexpected position get the all-passwords title.
            default:
                return resources.getString(R.string.allPassword);
            case 1:
                return resources.getString(R.string.favorites);
        }
    }
}
