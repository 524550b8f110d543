/*
 * Pages series in groups of itemCountPerPage, and each page is a grid RecyclerView filled by a new
 * NormalBannerRVAdapter. The covers list is sliced with the same position and page size as the
 * series, so the i-th cover on a page lines up with the i-th series. setData supplies the page
 * size, line count, covers and channel identifier, and it has to come before pages are built.
 * POSITION_NONE makes refreshData rebuild every page.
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
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.NormalBannerRVAdapter;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class AdapterNormalBanner extends PagerAdapter {
    private final ArrayList<Series> seriesList;

    private final LayoutInflater layoutInflater;
    private final Context context;

    private boolean isLand;

    private final int spanCount;

    private int channelLineCount;

    private int itemCountPerPage;
    private final float normalHeight;
    private final float normalWidth;
    private final float normalMarginH;
    private final float normalMarginV;

    private final int rvMargin;

    private String identifier;

    private final BookSetChannelClickListener channelClickListener;

    /**
     * Matched to seriesList by index. It stays null until setData is called.
     */
    private ArrayList<String> seriesChannelCovers;

    public AdapterNormalBanner(Context context, boolean isLand, boolean isList, int spanCount,
                               ArrayList<Series> seriesList,
                               float normalHeight, float normalWidth, float normalMarginH, float normalMarginV, float rvMargin,
                               BookSetChannelClickListener channelClickListener) {

        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.isLand = isLand;
        this.spanCount = spanCount;

        itemCountPerPage = 1;

        this.normalHeight = normalHeight;
        this.normalWidth = normalWidth;
        this.normalMarginH = normalMarginH;
        this.normalMarginV = normalMarginV;

        this.channelClickListener = channelClickListener;

        // Truncated to int once, so 12.8 becomes a 12-pixel left and right margin on every page.
        this.rvMargin = (int) rvMargin;

        if (seriesList == null) {
            this.seriesList = new ArrayList<>();
        } else {
            this.seriesList = seriesList;
        }
    }

    /**
     * No notifyDataSetChanged is called here, so new values reach only pages built afterwards or
     * after refreshData.
     */
    public void setData(int _itemCountPerPage, int _channelLineCount, ArrayList<String> seriesChannelCovers, String channelIdentifier) {
        itemCountPerPage = _itemCountPerPage;
        channelLineCount = _channelLineCount;
        this.seriesChannelCovers = seriesChannelCovers;
        identifier = channelIdentifier;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.layout_normal_banner, container, false);

        ArrayList<Series> items = UITool.getViewPagerItemListByPosition(position, itemCountPerPage, this.seriesList);

        // Slicing with the same position and page size keeps each cover aligned with its series.
        ArrayList<String> covers = UITool.getViewPagerItemListByPosition(position, itemCountPerPage, this.seriesChannelCovers);

        getAndSetViews(view, items, covers);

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
        int size = seriesList.size();
        // Ceiling division: 5 series at 2 per page gives 5 / 2 + 1 = 3 pages. A page size of 0
        // would throw ArithmeticException.
        return size%itemCountPerPage == 0 ? (size / itemCountPerPage) : (size / itemCountPerPage + 1);
    }

    private void getAndSetViews(View view, ArrayList<Series> items, ArrayList<String> covers) {
        RecyclerView rv = view.findViewById(R.id.rv_normal_banner);

        // Each page needs its own layout manager and adapter because each page has its own
        // RecyclerView.
        GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);

        NormalBannerRVAdapter adapter = new NormalBannerRVAdapter(context, items, covers, identifier, isLand, channelLineCount, spanCount,
                normalWidth, normalHeight, normalMarginH, normalMarginV, channelClickListener);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(glManager);
        rv.setAdapter(adapter);

        // The cast needs the RecyclerView's parent in layout_normal_banner to be a RelativeLayout.
        // Only the horizontal margins are set.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rv.getLayoutParams();
        layoutParams.setMargins(rvMargin, 0, rvMargin, 0);

        rv.setLayoutParams(layoutParams);
    }

    public void refreshData(ArrayList<Series> list) {
        // The constructor's list is cleared in place. Covers are not touched here, so setData must
        // supply covers that match the new series order.
        seriesList.clear();
        if (list != null && !list.isEmpty()) {
            seriesList.addAll(list);
        }
        notifyDataSetChanged();
    }
}
