package com.bravano.vvportal.viewer.push.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.viewer.push.glrich.ViewerMenuBookmarkFragment;
import com.bravano.vvportal.viewer.push.glrich.ViewerMenuMenuFragment;
import com.bravano.vvportal.viewer.push.glrich.ViewerMenuThumbnailFragment;

/**
 * The three pages of the reader menu, in the order of ViewerMenuFragment's tab buttons: 0 table of
 * contents, 1 thumbnails, 2 bookmarks. Each page finds its click listener in the host activity, so
 * nothing is attached here.
 */
public class AdapterPagerMenu extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 3;

    public AdapterPagerMenu(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = ViewerMenuMenuFragment.newInstance();
                break;
            case 1:
                fragment = ViewerMenuThumbnailFragment.newInstance();
                break;
            default:
                fragment = ViewerMenuBookmarkFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
