package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderItemHolder;

import java.util.ArrayList;

/**
 * Book cards of a horizontal banner slider (BannerSliderItemHolder, layout
 * holder_banner_slider_item). The books are copied, so the caller's list is never changed.
 */
public class BannerSliderItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private final ArrayList<Book> mBooks;
    private OnBookItemClickListener mOnBookItemClickListener;

    /**
     * @param books first books to show, may be null
     */
    public BannerSliderItemAdapter(Context context, ArrayList<Book> books) {
        inflater = LayoutInflater.from(context);
        mBooks = new ArrayList<>();
        if (books != null) {
            mBooks.addAll(books);
        }
    }

    /**
     * Applies to cards created after this call, so set it before the list is shown.
     */
    public void setOnSliderItemClickListener(OnBookItemClickListener listener) {
        this.mOnBookItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_banner_slider_item, parent, false);
        BannerSliderItemHolder vh = new BannerSliderItemHolder(view);
        vh.setOnSliderItemClickListener(mOnBookItemClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BannerSliderItemHolder) holder).bindModel(mBooks.get(position));
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    public void refreshData(ArrayList<Book> books) {
        mBooks.clear();
        if (books != null) {
            mBooks.addAll(books);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        mBooks.clear();
        notifyDataSetChanged();
    }
}
