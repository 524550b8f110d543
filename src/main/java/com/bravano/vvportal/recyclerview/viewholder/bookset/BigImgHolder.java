/*
 * Shows the books of a channel's first series as a paged grid or list, several books per page,
 * with a circle indicator and an optional title bar. The constructor stores the sizes it is given,
 * creates one AdapterBigImg and places the indicator. bindModel works out how many books fit on a
 * page, loads the adapter, restores a page and sets the pager height using the grid or list
 * formula. The holder listens to its own pager and reports each selected page with the row
 * position from the last bind.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterBigImg;
import com.viewpagerindicator.CirclePageIndicator;

public class BigImgHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private AdapterBigImg adapter;
    private ChannelNameTitleBar cntb;
    private int holderPosition;
    private final Context context;
    /**
     * Chooses between the grid height calculation and the list one, which also needs the name,
     * button and price sizes stored below.
     */
    private final boolean isList;
    private final boolean isBig;
    private final boolean isStore;
    private final boolean screenIsLand;
    private final int spanCount;
    private float shadowB;
    private final float itemHeight;
    private final float itemWidth;
    private final float itemMarginV;
    private final float itemMarginH;
    /**
     * This field and the name, button and price sizes after it are read only by the list height
     * calculation in bindModel.
     */
    private float tvListNameMarginT;
    private float tvListNameHeight;
    private float btnListMargin;
    private float btnListSize;
    private float priceHeight;
    private float priceMargin;
    private final boolean isSinglePackage;
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    /**
     * Truncated to whole pixels in the constructor before reaching the adapter.
     */
    private int groupMarginL,groupMarginR;
    /**
     * Top margin of the indicator in whole pixels, applied once in setViews.
     */
    private final int indicatorMarginT;

    public BigImgHolder(View itemView, Context context, boolean isStore, boolean screenIsLand,
                        boolean isList, boolean isBig, boolean isSinglePackage,
                        int spanCount, float itemHeight, float itemWidth,
                        float itemMarginV, float itemMarginH,float shadowB, float tvListNameMarginT, float tvListNameHeight,
                        float btnListMargin, float btnListSize, float groupMarginL, float groupMarginR,float indicatorMarginT,
                        float priceHeight, float priceMargin,
                        BookSetChannelPageChangeListener channelPageSelectedListener, BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.context = context;
        this.isStore = isStore;
        this.screenIsLand = screenIsLand;
        this.spanCount = spanCount;
        this.shadowB = shadowB;
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.itemMarginV = itemMarginV;
        this.itemMarginH = itemMarginH;
        this.priceHeight = priceHeight;
        this.priceMargin = priceMargin;
        this.tvListNameMarginT = tvListNameMarginT;
        this.tvListNameHeight = tvListNameHeight;
        this.btnListMargin = btnListMargin;
        this.btnListSize = btnListSize;
        this.isBig = isBig;
        this.isList = isList;
        this.isSinglePackage = isSinglePackage;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.groupMarginL = (int) groupMarginL;
        this.groupMarginR = (int) groupMarginR;
        this.indicatorMarginT = (int) indicatorMarginT;
        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_big_img);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_book_set_big_img);
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_big_img);
    }

    private void setViews() {
        adapter = new AdapterBigImg(context, isList, isBig, isStore, screenIsLand, isSinglePackage, spanCount, itemHeight, itemWidth, itemMarginV, itemMarginH, null, channelClickListener,groupMarginL,groupMarginR);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
        // The cast requires the indicator's parent to be a RelativeLayout; setting only the top
        // margin also makes the left, right and bottom margins 0.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        lp.setMargins(0, indicatorMarginT, 0, 0);
        indicator.setLayoutParams(lp);
    }

    public void bindModel(int position, Channel channel, int bigImgPosition) {

        holderPosition = position;

        // Books per page is rows per page times columns, e.g. 2 rows with a span count of 4 give
        // 8; this count drives the adapter's paging, the pager height and the indicator.
        int itemCountPerPage = channel.pageLineCount * spanCount;

        // When the channel has no series, or its first series has no books, the method returns
        // without changing the pager, title or indicator.
        if (!channel.seriesList.isEmpty()) {

            final Series series = channel.seriesList.get(0);

            if (!series.mBooks.isEmpty()) {
                // setData runs before refreshData so the new page size is in place when the series
                // is loaded.
                adapter.setData(itemCountPerPage, channel.pageLineCount);
                adapter.refreshData(series);
                // The page is restored only after the data is loaded, so the requested index
                // exists.
                viewPager.setCurrentItem(bigImgPosition);

                // The grid height needs only the book count, layout sizes and shadow; the list
                // height also takes the name, button and price heights and margins, plus isStore.
                if (!isList) {
                    UITool.setVpHeight(viewPager, series.mBooks.size(),channel.pageLineCount, spanCount, itemCountPerPage, itemHeight, itemMarginV,shadowB);
                } else {
                    UITool.setListVpHeight(isStore, viewPager, series.mBooks.size(),channel.pageLineCount, spanCount, itemCountPerPage, itemHeight, itemMarginV, shadowB,
                            tvListNameMarginT, tvListNameHeight, btnListMargin, btnListSize,priceHeight,priceMargin);
                }

                UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, false);
                // Unlike the cover holders, visibility is judged against the per-page count rather
                // than 1, e.g. 8 for a 2 by 4 page.
                UITool.setIndicatorVisible(series.mBooks, indicator, itemCountPerPage, true);
            }
        }


    }

    /**
     * Scroll progress and scroll state are not used; only page selection is forwarded.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Sends the row position with the page so the owner can tell which channel row was paged.
        channelPageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


}
