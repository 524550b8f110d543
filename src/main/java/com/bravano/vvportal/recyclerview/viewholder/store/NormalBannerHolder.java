/*
 * Shows one channel's series list as swipeable pages in a list row, with a title bar above and a
 * circle indicator below. The constructor stores the sizes and listeners, finds the three views,
 * and then builds one pager adapter that stays with the holder for its whole life. Each bindModel
 * call only pushes new data into that adapter. Page changes are passed on with the row position
 * saved by the most recent bindModel, so a row must be bound before its page turns are reported.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterNormalBanner;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * 系列书籍横幅
 *
 */

public class NormalBannerHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

    /**
     * Used only to build the pager adapter.
     */
    private final Context context;

    /** 获取View */
    // 频道名称
    private ChannelNameTitleBar cntb;
    // 指示器
    private CirclePageIndicator indicator;
    // ViewPager
    private ViewPager vp;

    /** 变量 */
    // ViewPager适配器
    private AdapterNormalBanner adapter;
    // 偏移
    private int shadowB;
    // 横幅位置
    private int holderPosition;
    // 是否正常
    private boolean isNormal;
    // 横屏
    private final boolean screenIsLand;
    // 横列数
    private final int spanCount;

    /**
     * These four sizes go to the adapter. normalHeight and normalMarginV also feed the pager
     * height calculation in bindModel.
     */
    private final float normalHeight;
    private final float normalWidth;
    private final float normalMarginH;
    private final float normalMarginV;
    private float rvMargin;

    // 横幅切换接口
    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    /**
     * getViews must run before setViews, because setViews uses vp and indicator.
     */
    public NormalBannerHolder(
            View itemView,
            Context context,
            boolean screenIsLand,
            boolean isNormal,
            int spanCount,
            float shadowB,
            float normalHeight,
            float normalWith,
            float normalMarginH,
            float normalMarginV,
            float rvMargin,
            BookSetChannelPageChangeListener pageSelectedListener,
            BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.context = context;
        // The cast drops the fraction, so 12.7 becomes 12. The result is used as the pager's top
        // margin in pixels.
        this.shadowB = (int) shadowB;
        this.isNormal = isNormal;
        this.screenIsLand = screenIsLand;
        this.spanCount = spanCount;
        this.normalHeight = normalHeight;
        this.normalWidth = normalWith;
        this.normalMarginH = normalMarginH;
        this.normalMarginV = normalMarginV;
        this.rvMargin = rvMargin;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_normal_banner);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_normal_banner);
        vp = (ViewPager) itemView.findViewById(R.id.vp_normal_banner);
    }

    private void setViews() {
        // The adapter starts with null data. Real data arrives through setData and refreshData in
        // bindModel.
        adapter = new AdapterNormalBanner(
                context,
                screenIsLand,
                isNormal,
                spanCount,
                null,
                normalHeight,
                normalWidth,
                normalMarginH,
                normalMarginV,
                rvMargin,
                channelClickListener);
        vp.setAdapter(adapter);
        // The indicator is attached after the adapter is set, so it can follow the pager's pages.
        indicator.setViewPager(vp);
        // The holder listens to its own pager so that each page selection can be passed to
        // pageSelectedListener.
        vp.addOnPageChangeListener(this);
    }

    /**
     * 数据显示
     */
    public void bindModel(int position, Channel channel, int pagerPosition) {
        // Kept so that onPageSelected can report which row the swipe happened in.
        this.holderPosition = position;
        // 每一页数量
        int itemCountPerPage = channel.pageLineCount * spanCount;
        // An empty seriesList clears the pages, name and indicator, so a recycled holder does not
        // keep what it showed before.
        if (!channel.seriesList.isEmpty()) {
            // Paging settings are applied before the list is loaded, so the adapter splits the new
            // list with the current per-page count.
            adapter.setData(itemCountPerPage, channel.pageLineCount, channel.seriesChannelCovers, channel.identifier);
            adapter.refreshData(channel.seriesList);

            // Restores the page the caller passes in, so a recycled row reopens on the page that
            // was last shown.
            vp.setCurrentItem(pagerPosition);
            UITool.setVpHeight(
                    vp,
                    channel.seriesList.size(),
                    channel.pageLineCount,
                    spanCount,
                    itemCountPerPage,
                    normalHeight,
                    normalMarginV,
                    0);
            // The returned visibility decides the top offset below.
            boolean nameVisible = UITool.setBookSetChannelNameVisible(channel.showInClient,channel.name, cntb, false);
            UITool.setIndicatorVisible(channel.seriesList, indicator, itemCountPerPage, true);

            // 是否偏移
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vp.getLayoutParams();
            // Only the first row with a hidden name sits flush at the top. Every other case gets
            // shadowB, for example a top margin of 12 px.
            if (position == 0 && !nameVisible) {
                lp.setMargins(0, 0, 0, 0);
            } else {
                lp.setMargins(0, shadowB,0, 0);
            }
            vp.setLayoutParams(lp);
        } else {
            adapter.refreshData(channel.seriesList);
            cntb.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Sends the new page index together with the row position, so the listener can tell which
        // row's pager moved.
        pageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
