/*
 * Shows one banner cell per Series in a RecyclerView, pairing each series with a cover string at
 * the same index. The identifier, sizes and click listener are fixed at construction and passed to
 * each NormalBannerRVHolder. The holder receives position, series and cover. refreshData replaces
 * both lists together and redraws every row.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.NormalBannerRVHolder;

import java.util.ArrayList;

public class NormalBannerRVAdapter extends RecyclerView.Adapter<NormalBannerRVHolder> {

    private final float ivWidth;
    private final float ivHeight;
    private final float marginB;
    private final int channelLineCount;
    private final int spanCount;
    private final String identifier;
    private final float marginH;

    /**
     * Parallel to covers by index. onBindViewHolder reads covers.get(position) for each series
     * row, so covers needs at least as many entries as this list.
     */
    private ArrayList<Series> seriesArrayList;
    private final ArrayList<String> covers;

    private boolean isLand;

    private final BookSetChannelClickListener channelClickListener;
    private final LayoutInflater layoutInflater;

    public NormalBannerRVAdapter(
            Context context, ArrayList<Series> seriesArrayList, ArrayList<String> covers, String identifier, boolean isLand,
            int channelLineCount, int spanCount, float ivWidth, float ivHeight, float marginH, float marginB,
            BookSetChannelClickListener mBookSetChannelClickListener) {

        this.spanCount = spanCount;
        this.ivWidth = ivWidth;
        this.isLand = isLand;
        this.ivHeight = ivHeight;
        this.marginH = marginH;
        this.marginB = marginB;
        this.channelLineCount = channelLineCount;
        this.identifier = identifier;
        this.channelClickListener = mBookSetChannelClickListener;

        layoutInflater = LayoutInflater.from(context);

        // When the series list is null, covers is also replaced by an empty list even if one was
        // given, so the two stay empty together. Otherwise both are kept as given, not copied.
        if (seriesArrayList == null) {
            this.seriesArrayList = new ArrayList<>();
            this.covers = new ArrayList<>();
        } else {
            this.seriesArrayList = seriesArrayList;
            this.covers = covers;
        }
    }

    @Override
    public NormalBannerRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_normal_banner, parent, false);
        return new NormalBannerRVHolder(v, isLand, identifier, channelLineCount, spanCount, marginH, marginB, ivHeight, ivWidth, channelClickListener);
    }

    @Override
    public void onBindViewHolder(NormalBannerRVHolder holder, int position) {
        Series s = seriesArrayList.get(position);
        String cover = covers.get(position);
        holder.bindModel(position, s, cover);
    }

    @Override
    public int getItemCount() {
        return seriesArrayList.size();
    }

    /**
     * New covers are added only when the new series list is non-empty. For example, null series
     * with 5 covers leaves zero rows and an empty cover list.
     */
    public void refreshData(ArrayList<Series> newSeriesArrayList, ArrayList<String> newCovers) {
        this.seriesArrayList.clear();
        this.covers.clear();

        if (newSeriesArrayList != null && !newSeriesArrayList.isEmpty()) {
            this.seriesArrayList.addAll(newSeriesArrayList);
            this.covers.addAll(newCovers);
        }
        notifyDataSetChanged();
    }
}
