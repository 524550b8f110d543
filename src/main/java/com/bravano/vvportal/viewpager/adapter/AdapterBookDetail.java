/*
 * Splits books into pages of five on a pad and three otherwise, and shows each page as a
 * BookDetailPagerFragment. FragmentStatePagerAdapter can restore fragments from saved state
 * without calling getItem. For that reason instantiateItem, not getItem, attaches the open-detail
 * listener on every instantiation.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.fragment.bookstore.BookDetailPagerFragment;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;

import java.util.ArrayList;

public class AdapterBookDetail extends FragmentStatePagerAdapter {
    private ArrayList<Book> books;
    private final int divide;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public AdapterBookDetail(FragmentManager fm, ArrayList<Book> list,
            OnOpenBookDetailListener _mOnOpenBookDetailListener) {
        super(fm);

        if (list != null) {
            books = list;
        } else {
            books = new ArrayList<>();
        }

        divide = MyApplication.instance.isPad ? 5 : 3;

        mOnOpenBookDetailListener = _mOnOpenBookDetailListener;
    }

    @Override
    public Fragment getItem(int position) {
        int count = getCount();
        ArrayList<Book> mBooks = new ArrayList<>();
        // With a single page, the whole list object is handed over rather than a copy.
        if (count == 1) {
            mBooks = books;
        } else {
            int start, end;
            // The last page ends at the list size rather than at start + divide. For example, 7
            // books on a phone give 3 pages covering [0,3), [3,6) and [6,7).
            if (position == (count - 1)) {
                start = position * divide;
                end = books.size();
            } else {
                start = position * divide;
                end = start + divide;
            }

            for (int j = start; j < end; j++) {
                mBooks.add(books.get(j));
            }
        }
        BookDetailPagerFragment frag = BookDetailPagerFragment.newInstance(mBooks);
        return frag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a restored fragment that getItem never built, so the listener is set
        // here each time.
        Object o = super.instantiateItem(container, position);
        ((BookDetailPagerFragment) o).setOnOpenBookDetailListener(mOnOpenBookDetailListener);
        return o;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (!books.isEmpty()) {
            int size = books.size();
            // Ceiling division: 7 books with a page size of 3 gives 7 / 3 + 1 = 3 pages.
            if (size%divide == 0) {
                count = size/divide;
            } else {
                count = size/divide + 1;
            }
        }
        return count;
    }
}
