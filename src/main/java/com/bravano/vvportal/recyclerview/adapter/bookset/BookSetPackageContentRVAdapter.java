/*
 * Lists the books of one package in a RecyclerView, with every row using the same item layout. The
 * Series, sizes and click listener are fixed at construction and handed to each
 * BookSetPackageContentRVHolder. The holder binds a Book and its position. refreshData swaps the
 * list contents and redraws every row.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookSetPackageContentRVHolder;

import java.util.ArrayList;

public class BookSetPackageContentRVAdapter extends RecyclerView.Adapter<BookSetPackageContentRVHolder> {

    private final float ivWidth;
    private final float ivHeight;
    private final float marginH;
    private final float marginB;
    /**
     * The same Series goes to every holder, so all rows of one adapter are bound in the context of
     * that series.
     */
    private final Series series;
    private final int spanCount;

    private boolean isLand;

    private ArrayList<Book> books;

    private BookSetChannelClickListener channelClickListener;
    private final LayoutInflater layoutInflater;

    public BookSetPackageContentRVAdapter(
            Context context, ArrayList<Book> books, boolean isLand, int spanCount, float ivWidth, float ivHeight, float marginH,
            float marginB, Series series, BookSetChannelClickListener bookSetChannelClickListener) {

        this.spanCount = spanCount;
        this.ivWidth = ivWidth;
        this.isLand = isLand;
        this.ivHeight = ivHeight;
        this.marginH = marginH;
        this.marginB = marginB;
        this.series = series;
        this.channelClickListener = bookSetChannelClickListener;

        layoutInflater = LayoutInflater.from(context);

        // Null becomes an empty list. Otherwise the caller's list is kept rather than copied, so
        // refreshData empties and refills it.
        if (books == null) {
            this.books = new ArrayList<>();
        } else {
            this.books = books;
        }
    }

    @Override
    public BookSetPackageContentRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout for every row; viewType is unused because getItemViewType is not overridden.
        View v = layoutInflater.inflate(R.layout.item_package_content_book, parent, false);
        return new BookSetPackageContentRVHolder(v, isLand, spanCount, marginH, marginB, ivHeight, ivWidth, series, channelClickListener);
    }

    @Override
    public void onBindViewHolder(BookSetPackageContentRVHolder holder, int position) {
        Book b = books.get(position);
        holder.bindModel(position, b);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Null or empty input leaves the adapter with zero rows after the redraw.
     */
    public void refreshData(ArrayList<Book> newBooks) {

        books.clear();

        if (newBooks != null && !newBooks.isEmpty()) {
            this.books.addAll(newBooks);
        }
        notifyDataSetChanged();
    }
}
