/*
 * Feeds a list of Channel entries to the pull-to-refresh recycler view, relying on the base
 * adapter for the holders, the channel list and the saved page positions. The constructor passes
 * the screen and book flags up, registers the more and book-item listeners, and sizes the small
 * banner from resources. refreshData then swaps in new channels.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.util.SparseIntArray;

import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.adapter.PriRecBaseAdapter;

import java.util.ArrayList;

public class RecommendAdapter extends PriRecBaseAdapter {

    public RecommendAdapter(Context context, PullRefreshRecyclerView ptr, boolean screenIsLand, boolean isSingleBook, boolean isPackageBook, SparseIntArray pagePositionArray, BookSetChannelPageChangeListener channelPageSelectedListener, BookSetChannelClickListener channelClickListener, OnOpenMoreListener mOnOpenMoreListener, OnBookItemClickListener mOnBookItemClickListener) {
        super(context, ptr, screenIsLand, channelPageSelectedListener, channelClickListener, pagePositionArray, isSingleBook, isPackageBook);
        setRecommendListener(mOnOpenMoreListener, mOnBookItemClickListener);
        initNormalSmallBannerSize(context.getResources());
    }

    @Override
    public int getItemViewType(int position) {
        // With no channels, every position reports type -1; otherwise the type comes from the
        // channel at that position.
        return channelList.size() == 0 ? -1 : getItem(position).type;
    }

    public void refreshData(ArrayList<Channel> newList, boolean whetherClearPosition) {
        channelList.clear();
        // Saved page positions are cleared for empty or null input in every case, but for new data
        // only when whetherClearPosition is true. Padding is derived from the first new channel.
        if (newList != null && !newList.isEmpty()) {
            if (whetherClearPosition) {
                pagePositionArray.clear();
            }
            channelList.addAll(newList);
            setBookSetAndStoreRVPadding(channelList.get(0));
        } else {
            pagePositionArray.clear();
        }
        notifyDataSetChanged();
    }
}
