/*
 * Lists the books returned for a search, each shown by a MoreBookHolder inflated from
 * holder_more_book with the shared detail listener attached. The list passed in is used directly,
 * or an empty one when it is null. refreshData and clearData rebuild it in place and redraw every
 * row with notifyDataSetChanged.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.recyclerview.viewholder.store.MoreBookHolder;

import java.util.ArrayList;

/**
 * 搜索栏send出后展示的结果的适配器
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;
    private ArrayList<Book> books;

    public SearchResultAdapter(Context mContext, ArrayList<Book> books, OnOpenBookDetailListener mOnOpenBookDetailListener) {
        inflater = LayoutInflater.from(mContext);
        this.mOnOpenBookDetailListener = mOnOpenBookDetailListener;
        // Keeping a non-null list lets getItemCount call size without a check.
        if (books != null) {
            this.books = books;
        } else {
            this.books = new ArrayList<>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_more_book, parent, false);
        MoreBookHolder vh = new MoreBookHolder(view, true);
        vh.setOnItemClickListener(mOnOpenBookDetailListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoreBookHolder vh = (MoreBookHolder) holder;
        vh.bindModel(position, books.get(position));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * 刷新数据
     *
     * @param newList 新数据
     */
    public void refreshData(ArrayList<Book> newList) {
        // Clearing before the copy means a null newList leaves the results empty rather than
        // unchanged.
        books.clear();
        if (newList != null) {
            books.addAll(newList);
        }
        // A full redraw is used because the new count may be larger or smaller than the old one.
        notifyDataSetChanged();
    }

    /**
     * 清空数据
     */
    public void clearData() {
        books.clear();
        notifyDataSetChanged();
    }
}
