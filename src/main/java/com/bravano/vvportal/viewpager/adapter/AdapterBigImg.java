/*
 * Pages books in groups of itemCountPerPage, and each page is a RecyclerView grid with spanCount
 * columns filled by a new BigImgRVAdapter. isList chooses between the list and the image page
 * layouts. The page size and the line count come from setData, so that call has to come before
 * pages are built. Until then each page holds one book and the line count is 0. refreshData
 * replaces the books, and getItemPosition returning POSITION_NONE makes every page rebuild.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BigImgRVAdapter;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class AdapterBigImg extends PagerAdapter {

    /**
     * isList chooses the page layout in instantiateItem and is also passed to BigImgRVAdapter.
     * isBig is only passed on.
     */
    private boolean isList, isBig;
    private boolean isSinglePackage;
    private boolean isStore;
    private BookSetChannelClickListener channelClickListener;
    private final ArrayList<Book> bookList;

    private final LayoutInflater layoutInflater;
    private final Context context;

    private final boolean isLand;

    private final int spanCount;

    private int channelLineCount;

    private int itemCountPerPage;
    private float itemHeight;
    private float itemWidth;
    private float itemMarginV;
    private float itemMarginH;

    private final int groupMarginL, groupMarginR;

    public AdapterBigImg(Context context, boolean _isList, boolean _isBig, boolean _isStore, boolean _isLand,
            boolean _isSinglePackage, int _spanCount, float _itemHeight,
            float _itemWidth, float _itemMarginV, float _itemMarginH, ArrayList<Book> _bookList,
            BookSetChannelClickListener _channelClickListener, int _groupMarginL, int _groupMarginR) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        isLand = _isLand;
        isStore = _isStore;
        isList = _isList;

        spanCount = _spanCount;
        // Starts at 1 so getCount can divide before setData is called.
        itemCountPerPage = 1;

        itemHeight = _itemHeight;
        itemWidth = _itemWidth;
        itemMarginV = _itemMarginV;
        itemMarginH = _itemMarginH;

        isSinglePackage = _isSinglePackage;
        isBig = _isBig;

        channelClickListener = _channelClickListener;

        groupMarginL = _groupMarginL;
        groupMarginR = _groupMarginR;

        if (_bookList == null) {
            bookList = new ArrayList<>();
        } else {
            bookList = _bookList;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (isList) {
            view = layoutInflater.inflate(R.layout.layout_big_list, container, false);
        } else {
            view = layoutInflater.inflate(R.layout.layout_big_img, container, false);
        }

        // UITool.getViewPagerItemListByPosition cuts out this page's books from the position and
        // the page size.
        ArrayList<Book> items = UITool.getViewPagerItemListByPosition(position, itemCountPerPage, this.bookList);

        getAndSetViews(view, items);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = bookList.size();
        // Ceiling division: 10 books at 4 per page gives 10 % 4 = 2, so 10 / 4 + 1 = 3 pages. A
        // page size of 0 from setData would throw ArithmeticException here.
        return size%itemCountPerPage == 0 ? (size / itemCountPerPage) : (size / itemCountPerPage + 1);
    }

    private void getAndSetViews(View view, ArrayList<Book> bookList) {
        RecyclerView rv = view.findViewById(R.id.rv_big_img);

        // Each page owns its own RecyclerView, so it needs its own layout manager and adapter. The
        // manager is built with the application context.
        GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);

        BigImgRVAdapter adapter = new BigImgRVAdapter(context, bookList, isList, isBig, isStore,
                isLand, isSinglePackage,
                channelLineCount, spanCount, itemWidth, itemHeight, itemMarginV, itemMarginH,
                channelClickListener);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(glManager);
        rv.setAdapter(adapter);

        // The cast needs the RecyclerView's parent in both page layouts to be a RelativeLayout.
        // Only the left and right margins are set, and top and bottom are zeroed.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rv.getLayoutParams();
        layoutParams.setMargins(groupMarginL, 0, groupMarginR, 0);

        rv.setLayoutParams(layoutParams);
    }

    /**
     * series must be non-null. Only its book list is read, and a null or empty list leaves zero
     * pages.
     */
    public void refreshData(Series series) {
        bookList.clear();
        if (series.mBooks != null && !series.mBooks.isEmpty()) {
            bookList.addAll(series.mBooks);
        }
        notifyDataSetChanged();
    }

    /**
     * No notifyDataSetChanged is called here, so the new page size and line count only apply to
     * pages built later, or to all pages after refreshData.
     */
    public void setData(int _itemCountPerPage, int _channelLineCount) {
        itemCountPerPage = _itemCountPerPage;
        channelLineCount = _channelLineCount;
    }
}
