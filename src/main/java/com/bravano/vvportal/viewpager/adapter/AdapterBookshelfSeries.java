/*
 * Splits a series' books into pages of six, each shown by a BookShelfSeriesItemFragment with its
 * page index. A null series gives an empty list and no pages. Otherwise the series' own list is
 * used by reference.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.controller.fragment.bookstore.BookShelfSeriesItemFragment;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

import java.util.ArrayList;

public class AdapterBookshelfSeries extends FragmentPagerAdapter {
    private ArrayList<Book> mBooks;

    public AdapterBookshelfSeries(FragmentManager fm, Series series) {
        super(fm);

        if (series == null) {
            mBooks = new ArrayList<>();
        } else {
            mBooks = series.mBooks;
        }
    }

    @Override
    public Fragment getItem(int position) {
        ArrayList<Book> target = new ArrayList<>();

        int size = mBooks.size();
        //由getCount()计算可以知道，每个fragment至多有 6 本，起始索引则是位置的六倍
        int start = 6 * position;
        //计算每个Fragment的Item的数量
        int end = size < 6 ? size : 6;

        // The bounds check stops at the end of the list. For example, with 14 books page 2 starts
        // at 12, adds books 12 and 13, then breaks.
        for (int i = 0;i < end; i++) {
            if ((start + i) <= size -1) {
                target.add(mBooks.get(start + i));
            } else {
                break;
            }
        }

        return BookShelfSeriesItemFragment.newInstance(target, position);
    }

    @Override
    public int getCount() {
        int size = mBooks.size();
        if (size == 0) return 0;
        // Ceiling division: 14 books gives 14 / 6 + 1 = 3 pages.
        return size%6 == 0 ? size/6 : size/6 + 1;
    }
}
