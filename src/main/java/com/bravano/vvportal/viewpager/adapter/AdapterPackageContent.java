/*
 * Pages a book list into a ViewPager, each page showing up to groupCount books as a RecyclerView
 * grid with spanCount columns. instantiateItem inflates a page, takes that page's slice from
 * UITool.getViewPagerItemListByPosition and wires a grid adapter to it in getAndSetViews.
 * refreshData replaces the list contents and the series, then notifies the pager. Because
 * getItemPosition answers POSITION_NONE, every page on screen is then torn down and rebuilt from
 * the new data.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BookSetPackageContentRVAdapter;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class AdapterPackageContent extends PagerAdapter {

    // mBooks矩阵列数
    private final int spanCount;
    // 每个viewpager中元素总个数
    private final int groupCount;
    // book width
    private final float bookWidth;
    // book height
    private final float bookHeight;

    // 每本书的左右间距
    private final float marginH;
    // 每本书的底部间距
    private final float marginB;

    //每个分组的宽度
    private final float groupWidth;

    // context
    private final Context context;
    // 渲染器
    private final LayoutInflater layoutInflater;
    // 书籍列表
    private final ArrayList<Book> bookList;

    // has landscape
    private boolean isLand;

    // channel click listener
    private final BookSetChannelClickListener channelClickListener;

    /**
     * Stays null until refreshData runs, so pages built before then hand a null series to the grid
     * adapter.
     */
    private Series series;

    public AdapterPackageContent(Context context, boolean isLand, int groupCount, int spanCount, float bookWidth, float bookHeight, ArrayList<Book> bookList, float marginH, float marginB, float groupWidth, BookSetChannelClickListener channelClickListener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.isLand = isLand;

        this.marginH = marginH;
        this.marginB = marginB;
        this.bookWidth = bookWidth;
        this.bookHeight = bookHeight;

        this.spanCount = spanCount;
        this.groupCount = groupCount;
        this.groupWidth = groupWidth;
        this.channelClickListener = channelClickListener;
        // A null list becomes an empty one, so getCount and refreshData need no null checks. A
        // non-null list is kept as given, not copied, so refreshData clears and refills the
        // caller's list too.
        if (bookList == null) {
            this.bookList = new ArrayList<>();
        } else {
            this.bookList = bookList;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.layout_package_content_page, container, false);
        ArrayList<Book> items = UITool.getViewPagerItemListByPosition(position, groupCount, bookList);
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
        // POSITION_NONE makes notifyDataSetChanged drop and re-create every existing page instead
        // of keeping stale grids.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Ceiling division of the book count by groupCount. With 10 books and groupCount 4, 10 % 4
        // = 2, so the result is 10 / 4 + 1 = 3 pages; an empty list gives 0 pages. groupCount must
        // be nonzero because it is the divisor.
        int vpSize = bookList.size();
        return (vpSize % groupCount == 0) ? (vpSize / groupCount) : (vpSize / groupCount + 1);
    }

    /**
     * get all views and setting it's value
     *
     * @param view
     * @param items
     */
    private void getAndSetViews(View view, ArrayList<Book> items) {
        // mBooks recycler view
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_package_content);

        // grid layout manager
        GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);
        BookSetPackageContentRVAdapter adapter = new BookSetPackageContentRVAdapter(context, items, isLand, spanCount, bookWidth, bookHeight, marginH, marginB, series, channelClickListener);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(glManager);
        rv.setAdapter(adapter);

        ViewGroup.LayoutParams layoutParams = rv.getLayoutParams();
        // The cast from float truncates, so a groupWidth of 300.7 becomes 300.
        layoutParams.width = (int) groupWidth;
        rv.setLayoutParams(layoutParams);
    }

    /**
     * refresh series data
     * @param series
     */
    public void refreshData(Series series) {
        // series must be non-null, since its mBooks is read next. The list is cleared first, so a
        // series with null or empty mBooks leaves zero pages.
        bookList.clear();
        this.series = series;
        if (series.mBooks != null && !series.mBooks.isEmpty()) {
            bookList.addAll(series.mBooks);
        }

        // Must come after the list and series are updated, because getCount and instantiateItem
        // read them when the pager refreshes.
        notifyDataSetChanged();
    }
}
