/*
 * Supplies the main screen's tab fragments. When isLightStore is set there are three pages
 * (recommend, bookshelf, personal); otherwise there are four (recommend, discover, bookshelf,
 * personal). getCount and getItem read the same flag, so positions only reach cases that getItem
 * handles.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.bookstore.BookshelfFragment;
import com.bravano.vvportal.controller.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.controller.fragment.bookstore.RecommendFragment;

public class AdapterPrimary extends FragmentPagerAdapter {
    /**
     * Fixed at construction, so switching the tab set needs a new adapter.
     */
    private final boolean isLightStore;

    public AdapterPrimary(FragmentManager fm, boolean isLightStore) {
        super(fm);
        this.isLightStore = isLightStore;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for a position outside the chosen layout, such as 3 in the light store.
        Fragment mFragment = null;

        // Each call builds a new fragment. FragmentPagerAdapter calls getItem only when no
        // fragment is already attached for that position.
        if (isLightStore) {
            switch (position) {
                case 0:
                    // recommend
                    mFragment = RecommendFragment.newInstance();
                    break;
                case 1:
                    // bookshelf
                    mFragment = BookshelfFragment.newInstance();
                    break;
                case 2:
                    // personal
                    mFragment = PersonalFragment.newInstance();
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    // recommend
                    mFragment = RecommendFragment.newInstance();
                    break;
                case 1:
                    // discover
                    mFragment = DiscoverFragment.newInstance();
                    break;
                case 2:
                    // bookshelf
                    mFragment = BookshelfFragment.newInstance();
                    break;
                case 3:
                    // personal
                    mFragment = PersonalFragment.newInstance();
                    break;
            }
        }
        return mFragment;
    }

    @Override
    public int getCount() {
        return isLightStore ? 3 : 4;
    }
}
