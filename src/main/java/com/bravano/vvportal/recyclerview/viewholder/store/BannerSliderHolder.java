/*
 * Shows one channel as a title bar, a horizontal row of books taken from the channel's first
 * series, and a More button. The constructor finds the views and builds a BannerSliderItemAdapter
 * that passes book clicks to the listener it was given. bindModel fills the adapter and stores the
 * series and channel name that the More click handler later reads. bindModel must therefore run
 * before More can be clicked, because onClick reads the stored series.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.adapter.store.BannerSliderItemAdapter;
import com.bravano.vvportal.tools.UITool;

public class BannerSliderHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private RecyclerView rv;
    private ChannelNameTitleBar cntb;
    private View btnMore;
    private BannerSliderItemAdapter adapter;
    private OnOpenMoreListener mOnOpenMoreListener;
    private Series series;
    private String channelName;

    public BannerSliderHolder(View itemView, OnBookItemClickListener mOnBookItemClickListener,
                              OnOpenMoreListener mOnOpenMoreListener) {
        super(itemView);

        this.mOnOpenMoreListener = mOnOpenMoreListener;

        getViews(itemView);

        setViews(mOnBookItemClickListener);
    }

    private void getViews(View itemView) {
        rv = (RecyclerView) itemView.findViewById(R.id.rv_discover_pop_slider);
        cntb = (ChannelNameTitleBar) itemView.findViewById(R.id.cntb_banner_slider);
        btnMore = itemView.findViewById(R.id.btn_slider_more);
    }

    private void setViews(OnBookItemClickListener mOnBookItemClickListener) {
        rv.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(MyApplication.instance);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(manager);
        // The adapter starts with no data; each bindModel call either refreshes it with the
        // series' books or clears it.
        adapter = new BannerSliderItemAdapter(MyApplication.instance,null);
        adapter.setOnSliderItemClickListener(mOnBookItemClickListener);
        rv.setAdapter(adapter);
        
        btnMore.setOnClickListener(this);
    }

    /**
     * Only the first series is used. An empty series list clears the slider and hides More.
     */
    public void bindModel(Channel channel) {
        if (channel.seriesList.size() != 0) {
            series = channel.seriesList.get(0);
            channelName = channel.name;

            // A series of type 11 empties the row instead of showing its books, and onClick also
            // ignores More for this type.
            if (series.type == 11) {
                adapter.clearData();
            } else {
                adapter.refreshData(series.mBooks);
            }

            UITool.setBookSetChannelNameVisible(channel.showInClient,channel.name,cntb,true);

            // More is shown only when showInClient is 2; every other value hides it.
            if (channel.showInClient == 2) {
                btnMore.setVisibility(View.VISIBLE);
            } else {
                btnMore.setVisibility(View.GONE);
            }
        } else {
            // The stored series is cleared and More is hidden, so onClick cannot be reached
            // through a visible button with a series left over from an earlier bind.
            series = null;
            channelName = channel.name;
            adapter.clearData();
            UITool.setBookSetChannelNameVisible(channel.showInClient,channel.name,cntb,true);
            btnMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps for which UITool.quickClick returns true are dropped.
        if (!UITool.quickClick()) {

            if (series.type != 11) {
                // Opens the more-list for the stored series, passing 0 as the third argument and
                // the channel name stored at bind time.
                mOnOpenMoreListener.onOpenMoreFragment(series.id, series.identifier, 0, channelName);
            }
        }
    }
}
