/*
 * Shows a channel's banner pages in a horizontally paged row with an indicator and an optional
 * title bar. The constructor sizes the pager from UITool.setBigBannerSize and wires one adapter to
 * the pager, its custom adapter hook and the indicator. bindModel refreshes that adapter, moves to
 * a page and adjusts the pager's top margin. Page changes go out through
 * BigBannerPagePageChangeListener together with the row position saved by bindModel; startGallery,
 * stopGallery and releaseAdapterData pass straight through to the pager and adapter.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerIndicator;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPager;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPagerAdapter;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.BannerLargeInterpolator;

public class BigBannerHolder extends RecyclerView.ViewHolder {

    private BigBannerViewPager bigBannerViewPager;
    private BigBannerViewPagerAdapter adapter;
    private BigBannerIndicator bigBannerIndicator;
    private ChannelNameTitleBar cntb;
    private int holderPosition;
    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    /**
     * Top margin in whole pixels, truncated from the float given, e.g. 7.8 becomes 7.
     */
    private final int shadowB;
    private final Context context;
    /**
     * Height returned by UITool.setBigBannerSize for the orientation; applied to the pager once,
     * in setPagerHeight.
     */
    private float ivHeight;
    private final boolean screenIsLand;

    public BigBannerHolder(View itemView, Context context, float shadowB, BookSetChannelPageChangeListener channelPageSelectedListener, BookSetChannelClickListener channelClickListener, boolean screenIsLand) {
        super(itemView);
        this.screenIsLand = screenIsLand;
        this.context = context;
        this.shadowB = (int) shadowB;
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        ivHeight = UITool.setBigBannerSize(screenIsLand);
        getViews(itemView);
        setViews();
    }

    private void setViews() {
        UITool.initBigBannerScroll(new BannerLargeInterpolator(), bigBannerViewPager, 600);
        adapter = new BigBannerViewPagerAdapter(context, channelClickListener, screenIsLand);
        bigBannerViewPager.setAdapter(adapter);
        // One adapter instance serves as the standard pager adapter, through
        // setMyViewPagerAdapter, and for the indicator, so all three work from the data bindModel
        // loads into it.
        bigBannerViewPager.setMyViewPagerAdapter(adapter);
        bigBannerViewPager.addOnPageChangeListener(new BigBannerPagePageChangeListener(bigBannerViewPager));
        bigBannerIndicator.setViewPagerAdapter(adapter);
        bigBannerIndicator.refreshIndicator();

        setPagerHeight();
    }

    private void setPagerHeight() {
        ViewGroup.LayoutParams layoutParams = bigBannerViewPager.getLayoutParams();
        layoutParams.height = (int) ivHeight;
        bigBannerViewPager.setLayoutParams(layoutParams);
    }

    private void getViews(View itemView) {
        bigBannerViewPager = (BigBannerViewPager) itemView.findViewById(R.id.vp_book_set_big_banner);
        bigBannerIndicator = (BigBannerIndicator) itemView.findViewById(R.id.indicator_big_banner);
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_big_banner);
    }

    public void bindModel(int position, Channel channel, int bigBannerPosition) {
        // Saved so page callbacks can report which list row they came from; overwritten on each
        // bind as the holder is recycled.
        holderPosition = position;
        //设置标题
        boolean nameVisible = UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, false);
        //设置图片
        adapter.refreshData(channel.seriesList, channel.seriesChannelCovers, channel.identifier);

        //滚动到指定位置
        if(bigBannerPosition == 0 || bigBannerPosition == 999)
            bigBannerPosition = adapter.HALF_SIZE;
        // Before this move, positions 0 and 999 are both replaced by adapter.HALF_SIZE; any other
        // value, e.g. 5, is used as given. Data is refreshed first so the requested page exists.
        bigBannerViewPager.setCurrentItem(bigBannerPosition);
        bigBannerIndicator.refreshIndicator();
        //设置indicator
        boolean indicatorVisible = UITool.setIndicatorVisible(channel.seriesList, bigBannerIndicator, 1, true);
        // The indicator's selection is set only when UITool reports it visible, using the same
        // position the pager was moved to.
        if (indicatorVisible)
            bigBannerIndicator.setSelectedPosition(bigBannerPosition);

        // The cast requires the pager's parent to be a RelativeLayout. Only the first row with a
        // hidden title gets no top margin; row 0 with a visible title, or row 3, gets shadowB.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bigBannerViewPager.getLayoutParams();
        //大图起始位置
        if (position == 0 && !nameVisible)
            lp.setMargins(0, 0, 0, 0);
        else
            lp.setMargins(0, shadowB, 0, 0);

        bigBannerViewPager.setLayoutParams(lp);
    }

    public void releaseAdapterData(){
        // Meant to be called by the owner when the row's data should be dropped; it passes through
        // to the adapter.
        adapter.releaseData();
    }

    public void stopGallery(){
        bigBannerViewPager.stopGallery();
    }

    public void startGallery(){
        bigBannerViewPager.startGallery();
    }

    class BigBannerPagePageChangeListener extends BigBannerViewPager.PageChangeListener{
        public BigBannerPagePageChangeListener(BigBannerViewPager mPager) {
            super(mPager);
        }

        /**
         * The owner is notified first, then the indicator moves to the new page.
         */
        @Override
        public void onBigBannerPageSelected(int position) {
            channelPageSelectedListener.onPageSelected(position,holderPosition);
            bigBannerIndicator.setSelectedPosition(position);
        }
    }
}
