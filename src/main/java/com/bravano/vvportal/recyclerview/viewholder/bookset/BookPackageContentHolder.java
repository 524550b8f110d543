/*
 * Shows a book package as a ViewPager of book grids, with a circle page indicator and a buy
 * button. On a pad in landscape the constructor chooses 6 books per page in 3 columns; otherwise
 * it chooses 4 in 2 columns. It then creates one AdapterPackageContent before any data exists.
 * bindModel gives the adapter the channel's first series and moves to the page passed as
 * packageContentPosition. Each page selection is reported to pageSelectedListener with the
 * position from the last bind. The button pays for the whole series only while btnActionType is 2.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterPackageContent;
import com.viewpagerindicator.CirclePageIndicator;

public class BookPackageContentHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private final Context context;
    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final float packageBookWidth;
    private final float packageBookHeight;
    private final float packageGroupHeight;
    private final float packageGroupWidth;
    private final boolean screenIsLand;
    /**
     * Books shown per page; it is passed to the adapter and used again to decide whether the
     * indicator is visible.
     */
    private final int bookCountPerPage;
    private final int spanCount;
    private final BookSetChannelClickListener channelClickListener;
    private final float packagePadBtnMargin;
    private final float marginH;
    private final float marginB;

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ImageView btnAction;
    private AdapterPackageContent adapter;
    private Series series;
    /**
     * Position from the last bindModel call, sent with every page selection so the listener knows
     * which row changed page.
     */
    private int holderPosition;
    /**
     * Replaced by UITool.setPackageBtnAction on each bind that reaches the end; onClick acts only
     * on 2.
     */
    private int btnActionType;

    public BookPackageContentHolder(View itemView
            , Context context
            , boolean screenIsLand
            , BookSetChannelPageChangeListener pageSelectedListener
            , BookSetChannelClickListener channelClickListener
            , float packageBookWidth
            , float packageBookHeight
            , float packageGroupHeight
            , float packageGroupWidth
            , float packagePadBtnMargin
            , float marginH
            , float marginB) {
        super(itemView);
        this.context = context;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.packageBookWidth = packageBookWidth;
        this.packageBookHeight = packageBookHeight;
        this.packageGroupHeight = packageGroupHeight;
        this.packageGroupWidth = packageGroupWidth;
        this.screenIsLand = screenIsLand;
        this.packagePadBtnMargin = packagePadBtnMargin;
        this.marginH = marginH;
        this.marginB = marginB;

        // Starts at 2 until a bind replaces it.
        btnActionType = 2;

        // Both choices give two rows per page: 6 books in 3 columns on a pad in landscape, or 4
        // books in 2 columns on anything else.
        if (MyApplication.instance.isPad && screenIsLand) {
            bookCountPerPage = 6;
            spanCount = 3;
        } else {
            bookCountPerPage = 4;
            spanCount = 2;
        }

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        viewPager = (ViewPager) itemView.findViewById(R.id.vp_book_package);
        indicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator_book_set_book_package);
        btnAction = (ImageView) itemView.findViewById(R.id.btn_book_package_action);
    }

    private void setViews() {
        //viewPager
        adapter = new AdapterPackageContent(context
                , screenIsLand
                , bookCountPerPage
                , spanCount
                , packageBookWidth
                , packageBookHeight
                , null
                , marginH
                , marginB
                , packageGroupWidth
                , channelClickListener);
        viewPager.setAdapter(adapter);
        // The indicator needs the pager to already have an adapter, so setAdapter has to come
        // before this call.
        indicator.setViewPager(viewPager);
        // Registered once here, so page changes on this pager reach onPageSelected for the
        // holder's whole lifetime.
        viewPager.addOnPageChangeListener(BookPackageContentHolder.this);

        ViewGroup.LayoutParams viewPagerLayoutParams = viewPager.getLayoutParams();
        // The pager gets a fixed height taken from packageGroupHeight and truncated to int.
        viewPagerLayoutParams.height = (int) packageGroupHeight;
        viewPager.setLayoutParams(viewPagerLayoutParams);

        //btnAction
        if (MyApplication.instance.isPad) {
            RelativeLayout.LayoutParams btnActionLayoutParams = (RelativeLayout.LayoutParams) btnAction.getLayoutParams();
            btnActionLayoutParams.rightMargin = (int) packagePadBtnMargin;
            btnAction.setLayoutParams(btnActionLayoutParams);
        }
        btnAction.setOnClickListener(BookPackageContentHolder.this);
    }

    public void bindModel(int position, Channel channel, int packageContentPosition) {
        // Updated before the early returns, so page reports use the new position even when the
        // rest of the bind is skipped.
        holderPosition = position;

        // With no series the method returns, and the adapter, page and button keep whatever an
        // earlier bind on this recycled holder left.
        if (channel.seriesList.isEmpty()) return;

        // Only the first series of the channel is shown.
        series = channel.seriesList.get(0);

        // Here series has already been replaced, but with no books the adapter, page and button
        // keep their earlier state.
        if (series.mBooks.isEmpty()) return;

        // The data is refreshed before setCurrentItem, so the requested page already exists in the
        // adapter.
        adapter.refreshData(series);

        viewPager.setCurrentItem(packageContentPosition);

        UITool.setIndicatorVisible(series.mBooks, indicator, bookCountPerPage, false);

        btnActionType = UITool.setPackageBtnAction(series, btnAction);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The first argument is the index of the newly selected page within this pager.
        pageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // Only type 2 does anything; any other type leaves the click with no effect.
        switch (btnActionType) {
            case 2:
                // The 2 in the second argument marks a package purchase; the price is the series'
                // curPrice converted to text.
                channelClickListener.onClickToPay(series.id, 2, series.name, String.valueOf(series.curPrice), series.companyIdentifier, series.identifier, series.companyId, series.thumb);
                break;
            default:
                break;
        }
    }
}
