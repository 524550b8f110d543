/*
 * Shows the books of a channel's first series as pages of large covers with a circle indicator and
 * an optional title bar. The constructor sets the pager height, creates one AdapterBigCover and,
 * unless showing a single book, sets the row's bottom margin. bindModel hands the books to the
 * adapter, restores the given page and sets title and indicator visibility. The holder is its own
 * page listener and forwards each selected page with the row position saved by the last bind.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterBigCover;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BigCoverHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener{

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private AdapterBigCover adapter;
    private ChannelNameTitleBar cntb;
    private int holderPosition;
    private final Context context;
    private final boolean isStore;
    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;
    /**
     * When true the title bar is always hidden on bind and the row's bottom margin is left as laid
     * out.
     */
    private final boolean isSingleBook;
    private boolean isSinglePackage;
    private float ivRealHeight;
    private float ivRealWidth;
    private float vpRealHeight;
    /**
     * Bottom margin applied to the whole row in non-single-book mode, truncated to whole pixels
     * when set.
     */
    private final float globalMarginVSubtractShadow;

    public BigCoverHolder(View itemView, Context context, boolean isStore, boolean isSingleBook,
                          boolean isSinglePackage, BookSetChannelPageChangeListener pageSelectedListener,
                          BookSetChannelClickListener channelClickListener,float ivRealHeight,float ivRealWidth,float vpRealHeight,float globalMarginVSubtractShadow) {
        super(itemView);
        this.context = context;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.isStore = isStore;
        this.isSingleBook = isSingleBook;
        this.isSinglePackage = isSinglePackage;
        this.ivRealHeight = ivRealHeight;
        this.ivRealWidth = ivRealWidth;
        this.vpRealHeight = vpRealHeight;
        this.globalMarginVSubtractShadow = globalMarginVSubtractShadow;
        getViews(itemView);
        setViews(itemView);
    }

    private void getViews(View itemView) {
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_book_set_big_cover);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_book_set_big_cover);
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_big_cover);
    }

    private void setViews(View itemView) {
        // ivRealWidth and ivRealHeight go to the adapter for the page contents; the pager's own
        // height comes from vpRealHeight below, truncated to an int.
        adapter = new AdapterBigCover(context, isSinglePackage,isStore, ivRealWidth, ivRealHeight, null, channelClickListener);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        lp.height = (int) vpRealHeight;
        viewPager.setLayoutParams(lp);

        // 非单书时设置底部间距
        if(!isSingleBook){
            // The cast needs the item view to already carry RecyclerView.LayoutParams when the
            // holder is built.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.bottomMargin = (int) globalMarginVSubtractShadow;
            itemView.setLayoutParams(layoutParams);
        }
    }

    public void bindModel(int position, Channel channel,int bigCoverPosition) {

        holderPosition = position;

        // If the series list or its book list is empty, the pages, title and indicator are cleared
        // so a recycled holder does not keep the previous channel's content.
        if(!channel.seriesList.isEmpty()){

            // Only the first series is shown; any further series in the list are not read.
            final Series series = channel.seriesList.get(0);
            if (!series.mBooks.isEmpty()) {
                ArrayList<Book> mBooks = series.mBooks;
                // Books are loaded before setCurrentItem so the requested page exists in the
                // adapter.
                adapter.refreshData(mBooks);
                viewPager.setCurrentItem(bigCoverPosition);
                if (isSingleBook) {
                    cntb.setVisibility(View.GONE);
                }else {
                    UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, false);
                }
                // Indicator visibility is left to UITool, given the book list and a per-page count
                // of 1.
                UITool.setIndicatorVisible(mBooks, indicator, 1, true);
            } else {
                clearViews();
            }
        } else {
            clearViews();
        }
    }

    private void clearViews() {
        // An empty list, not null, is handed to the adapter so it shows no pages; the pager's
        // current page index is not touched here.
        adapter.refreshData(new ArrayList<Book>());
        cntb.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
    }

    /**
     * Scroll progress and scroll state are not used; only page selection is forwarded.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // holderPosition comes from the last bindModel, so the owner can tell which row the
        // selected page belongs to.
        pageSelectedListener.onPageSelected(position,holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


}
