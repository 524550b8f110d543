/*
 * Feeds a book-set screen's list through the shared base adapter and sizes the list padding for
 * single-book and package sets. The constructor hands its flags and listeners to the base class
 * before anything else. It then registers the cover listener and applies the padding. refreshData
 * swaps the channel list and chooses how much to redraw.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.util.SparseIntArray;

import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.recyclerview.adapter.PriRecBaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;

import java.util.ArrayList;

public class BookSetPrimaryAdapter extends PriRecBaseAdapter {
    private final BookSetActivity activity;

    public BookSetPrimaryAdapter(BookSetActivity activity,
                                 PullRefreshRecyclerView ptr,
                                 boolean screenIsLand,
                                 boolean isSingleBook,
                                 boolean isPackageBook,
                                 SparseIntArray pagePositionArray,
                                 BookSetChannelPageChangeListener channelPageSelectedListener,
                                 BookSetChannelClickListener channelClickListener,
                                 BookPackageCoverHolder.PackageCoverClickListener packageCoverClickListener) {

        super(activity, ptr, screenIsLand,
                channelPageSelectedListener, channelClickListener,
                pagePositionArray, isSingleBook, isPackageBook);
        this.activity = activity;

        setBookSetListener(packageCoverClickListener);
        // Runs after super(), so isSingleBook, isPackageBook and ptr are already set. The
        // single-book padding wins if both flags are true, and with neither flag the padding is
        // left unchanged.
        setSingleAndPackageBaseRVPadding();
    }

    private void setSingleAndPackageBaseRVPadding() {
        if (isSingleBook) {
            ptr.changeRVPadding((int) singleRVPadding);
        }
        else if (isPackageBook) {
            ptr.changeRVPadding((int) packageRVPadding);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list gives -1. For a package set every position gets 1002 while the activity's
        // bookPackagePage is 0 and 1001 otherwise, without reading the item. Other sets use the
        // item's own type.
        return channelList.size() == 0 ? -1 : isPackageBook ? (activity.bookPackagePage == 0 ? 1002 : 1001) : getItem(position).type;
    }

    public void refreshData(ArrayList<Channel> dataList, boolean whetherClearPosition) {
        // The list is cleared first. A null or empty dataList therefore leaves the adapter empty
        // and also resets the page positions, whatever whetherClearPosition says.
        channelList.clear();
        if (dataList == null || dataList.isEmpty()) {
            pagePositionArray.clear();
            notifyDataSetChanged();
        }
        else {
            if (whetherClearPosition) {
                pagePositionArray.clear();
            }
            // Package and single-book sets keep only the first channel. Later entries in dataList
            // are dropped and only row 0 is redrawn.
            if (isPackageBook || isSingleBook) {

                channelList.add(dataList.get(0));
                setBookSetAndStoreRVPadding(channelList.get(0));

                notifyItemChanged(0);
            }
            else {
                channelList.addAll(dataList);
                setBookSetAndStoreRVPadding(channelList.get(0));

                notifyDataSetChanged();
            }
        }
    }
}
