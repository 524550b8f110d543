/*
 * Shows one series as a header row followed by its books. Position 0 is the header, a
 * SeriesDetailHeadHolder bound to the whole SeriesDetail and wired to the button listener. Each
 * later position is a MoreBookHolder for the book one index earlier in the series list. A null
 * series at construction yields no rows until refreshData supplies one.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.store.MoreBookHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.SeriesDetailHeadHolder;

public class SeriesDetailAdapter extends RecyclerView.Adapter {

    /**
     * View type values returned by getItemViewType and tested in onCreateViewHolder to pick the
     * layout and holder.
     */
    public static final int TYPE_BODY = 1;
    public static final int TYPE_HEAD = 0;
    private final boolean screenIsLand;
    private final LayoutInflater inflater;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;
    private SeriesDetail mSeries;
    private SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    public SeriesDetailAdapter(boolean screenIsLand, Context context, SeriesDetail series, OnOpenBookDetailListener mOnOpenBookDetailListener, SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener) {
        inflater = LayoutInflater.from(context);
        this.mOnOpenBookDetailListener = mOnOpenBookDetailListener;
        this.mOnSeriesDetailBtnClickListener = mOnSeriesDetailBtnClickListener;
        this.mSeries = series;
        this.screenIsLand = screenIsLand;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_HEAD) {
            View view = inflater.inflate(R.layout.holder_series_detail_header, parent, false);
            vh = new SeriesDetailHeadHolder(view, screenIsLand);
            ((SeriesDetailHeadHolder) vh).setOnSeriesDetailBtnClickListener(mOnSeriesDetailBtnClickListener);
        } else {
            View view = inflater.inflate(R.layout.holder_more_book, parent, false);
            vh = new MoreBookHolder(view, true);
            ((MoreBookHolder) vh).setOnItemClickListener(mOnOpenBookDetailListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SeriesDetailHeadHolder) {
            SeriesDetailHeadHolder vh = (SeriesDetailHeadHolder) holder;
            vh.bindModel(mSeries);
        } else if (holder instanceof MoreBookHolder) {
            MoreBookHolder vh = (MoreBookHolder) holder;
            // The position is offset by one for the header, so row 1 shows book 0 and row 3 shows
            // book 2, while the holder still receives the adapter position.
            vh.bindModel(position, mSeries.series.mBooks.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // No series gives 0 rows. A series with no books still gives 1 row for the header, and 4
        // books give 5 rows.
        return mSeries == null ? 0 : mSeries.series.mBooks.size() == 0 ? 1 : mSeries.series.mBooks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEAD : TYPE_BODY;
    }

    public void refreshData(SeriesDetail series) {
        // A null series is ignored, so the current rows stay shown.
        if (series != null) {
            this.mSeries = series;
            notifyDataSetChanged();
        }
    }
}
