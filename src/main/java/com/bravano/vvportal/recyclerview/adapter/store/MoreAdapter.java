/*
 * Shows a flat list of books in a RecyclerView, one MoreBookHolder per book inflated from
 * holder_more_book, each given the same OnOpenBookDetailListener when created. The adapter owns
 * one list. refreshData replaces it, addData appends to it and clearData empties it, and each
 * follows its change with the matching notify call so rows stay in step with getItemCount.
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

public class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<Book> mBooks;
    private final OnOpenBookDetailListener mOnOpenBookDetailListener;

    public MoreAdapter(Context context, ArrayList<Book> books, OnOpenBookDetailListener mOnOpenBookDetailListener) {
        // A null list becomes an empty one, so getItemCount and the mutators never meet null.
        if (books == null) {
            mBooks = new ArrayList<Book>();
        } else {
            mBooks = books;
        }
        inflater = LayoutInflater.from(context);
        this.mOnOpenBookDetailListener = mOnOpenBookDetailListener;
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
        vh.bindModel(position, mBooks.get(position));
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList<Book> getBooks() {
        return mBooks;
    }

    public void refreshData(ArrayList<Book> books) {
        mBooks.clear();
        if (books != null && !books.isEmpty()) {
            mBooks.addAll(books);
        }
        notifyDataSetChanged();
    }

    public void addData(ArrayList<Book> books) {
        if (books != null && !books.isEmpty()) {
            // Index of the first new row. For example, 10 existing books plus 5 new ones report an
            // insert of rows 10 to 14, so the existing rows are not rebound.
            int from = mBooks.size();
            mBooks.addAll(books);
            notifyItemRangeInserted(from, books.size());
        }
    }

    public void clearData() {
        mBooks.clear();
        notifyDataSetChanged();
    }
}
