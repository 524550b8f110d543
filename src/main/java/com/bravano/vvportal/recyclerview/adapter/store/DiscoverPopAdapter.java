/*
 * Copies the given channels into its own list, which constructor and refreshData fill and
 * getItemCount and getItemViewType read, so an empty or null list yields exactly one placeholder
 * row. Slider holders receive this adapter as both their book-click and open-more listener, so
 * their taps come back through onSliderItemClick and onOpenMoreFragment. Those forward to whatever
 * setClickListener stored last. setClickListener has to have run before the first tap arrives,
 * because the forwarding methods call the stored listeners directly.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;

import java.util.ArrayList;

/**
 * Ranking list of the discover page: one BannerSliderHolder row per channel (layout
 * holder_banner_slider), or a single ChannelNoneHolder row when there are no channels. The holders
 * report taps to this adapter, which passes them to the listeners set last.
 */
public class DiscoverPopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnBookItemClickListener, OnOpenMoreListener {

    /**
     * Row types: 0 is the placeholder shown for an empty list, 1 is a channel slider.
     */
    private static final int VIEW_TYPE_NONE = 0;
    private static final int VIEW_TYPE_SLIDER = 1;

    private final LayoutInflater inflater;
    /**
     * Owned copy: later changes to the caller's list do not show until refreshData is called.
     */
    private final ArrayList<Channel> mChannels;
    private OnBookItemClickListener mOnBookItemClickListener;
    private OnOpenMoreListener mOnOpenMoreListener;

    /**
     * @param channels first channels to show, may be null
     */
    public DiscoverPopAdapter(Context context, ArrayList<Channel> channels) {
        inflater = LayoutInflater.from(context);
        mChannels = new ArrayList<>();
        if (channels != null) {
            mChannels.addAll(channels);
        }
    }

    /**
     * Existing slider holders hold this adapter rather than these listeners, so replacing them
     * here also redirects taps from rows already on screen.
     */
    public void setClickListener(OnBookItemClickListener bookItemClickListener, OnOpenMoreListener openMoreListener) {
        this.mOnBookItemClickListener = bookItemClickListener;
        this.mOnOpenMoreListener = openMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh;
        // Any type other than VIEW_TYPE_SLIDER falls through to the placeholder row.
        if (viewType == VIEW_TYPE_SLIDER) {
            view = inflater.inflate(R.layout.holder_banner_slider, parent, false);
            // The adapter is passed twice, once as the book-click listener and once as the
            // open-more listener.
            vh = new BannerSliderHolder(view, this, this);
        } else {
            view = inflater.inflate(R.layout.holder_channel_none, parent, false);
            vh = new ChannelNoneHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerSliderHolder) {
            ((BannerSliderHolder) holder).bindModel(mChannels.get(position));
        } else if (holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder) holder).bindModel();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, not on the position. With 0
        // channels, getItemCount is 1, so position 0 is the placeholder. With 3 channels,
        // positions 0 to 2 are all sliders.
        return mChannels.isEmpty() ? VIEW_TYPE_NONE : VIEW_TYPE_SLIDER;
    }

    /**
     * An empty list still reports one row, the placeholder.
     */
    @Override
    public int getItemCount() {
        // For example, 0 channels gives 1 row and 4 channels give 4 rows.
        return Math.max(1, mChannels.size());
    }

    public void refreshData(ArrayList<Channel> channels) {
        // Clearing first means a null argument leaves the list empty, which switches the view to
        // the single placeholder row.
        mChannels.clear();
        if (channels != null) {
            mChannels.addAll(channels);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onSliderItemClick(Book book) {
        mOnBookItemClickListener.onSliderItemClick(book);
    }

    @Override
    public void onOpenMoreFragment(int id, String identifier, int type, String title) {
        mOnOpenMoreListener.onOpenMoreFragment(id, identifier, type, title);
    }
}
