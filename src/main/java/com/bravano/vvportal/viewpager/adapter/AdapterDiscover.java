/*
 * Two fixed pages: the category fragment at position 0 and the popular fragment at position 1.
 * getItem stores each new instance in a public field for outside access. FragmentPagerAdapter
 * reuses fragments already held by the FragmentManager without calling getItem. instantiateItem
 * therefore reattaches the listeners by fragment type on every call.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.fragment.bookstore.DiscoverFragmentCategory;
import com.bravano.vvportal.controller.fragment.bookstore.DiscoverFragmentPop;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;

public class AdapterDiscover extends FragmentPagerAdapter {
    public DiscoverFragmentPop popFrag;
    public DiscoverFragmentCategory cateFrag;
    private final OnBookItemClickListener mOnBookItemClickListener;
    private OnOpenMoreListener mOnOpenMoreListener;

    public AdapterDiscover(FragmentManager fm,
            OnBookItemClickListener _mOnBookItemClickListener, OnOpenMoreListener _mOnOpenMoreListener) {
        super(fm);

        mOnBookItemClickListener = _mOnBookItemClickListener;
        mOnOpenMoreListener = _mOnOpenMoreListener;
    }

    @Override
    public Fragment getItem(int position) {
        VVPBaseFragment ddf;
        // Any position other than 0 builds the popular page. With getCount fixed at 2, that is
        // only position 1.
        if (position == 0) {
            cateFrag = DiscoverFragmentCategory.newInstance();
            ddf = cateFrag;
        } else {
            popFrag = DiscoverFragmentPop.newInstance();
            ddf = popFrag;
        }
        return ddf;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object o = super.instantiateItem(container, position);
        // The popular page gets both the book-click and open-more listeners, while the category
        // page gets only open-more.
        if (o instanceof DiscoverFragmentPop) {
            ((DiscoverFragmentPop) o).setClickListener(mOnBookItemClickListener, mOnOpenMoreListener);
        } else if (o instanceof DiscoverFragmentCategory) {
            ((DiscoverFragmentCategory) o).setOnOpenMoreListener(mOnOpenMoreListener);
        }

        return o;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
