/*
 * Supplies book cells for a RecyclerView from a list of Book. It picks one of four item layouts
 * from the list/grid and big/small flags set at construction. Sizes, flags and the click listener
 * go unchanged to every BigImgRVHolder, which does the actual binding. refreshData replaces the
 * contents and redraws every row.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgRVHolder;

import java.util.ArrayList;

public class BigImgRVAdapter extends RecyclerView.Adapter<BigImgRVHolder> {

    /**
     * Only passed through to each holder, which decides how they are applied.
     */
    private final float ivWidth;
    private final float ivHeight;
    private final float marginB;
    private final int channelLineCount;
    private final int spanCount;
    private float marginH;

    /**
     * Nothing here reassigns these flags after construction, so every holder of one adapter gets
     * the same layout choice and settings.
     */
    private boolean isStore;
    private boolean isList;
    private boolean isBig;
    private boolean isLand;
    private boolean isSinglePackage;

    private ArrayList<Book> bookArrayList;

    private final BookSetChannelClickListener channelClickListener;
    private final LayoutInflater layoutInflater;

    public BigImgRVAdapter(Context context, ArrayList<Book> bookArrayList, boolean isList, boolean isBig, boolean isStore, boolean isLand, boolean isSinglePackage, int channelLineCount, int spanCount, float ivWidth, float ivHeight, float marginB, float marginH, BookSetChannelClickListener bookSetChannelClickListener) {
        this.spanCount = spanCount;
        this.ivWidth = ivWidth;
        this.isStore = isStore;
        this.isLand = isLand;
        this.isList = isList;
        this.ivHeight = ivHeight;
        this.marginB = marginB;
        this.marginH = marginH;
        this.channelLineCount = channelLineCount;
        this.isBig = isBig;
        this.isSinglePackage = isSinglePackage;
        this.channelClickListener = bookSetChannelClickListener;

        layoutInflater = LayoutInflater.from(context);

        // A null list becomes an empty one, so getItemCount returns 0. Otherwise the caller's list
        // itself is kept, not a copy, so refreshData clears and refills that same list.
        if (bookArrayList == null) {
            this.bookArrayList = new ArrayList<>();
        } else {
            this.bookArrayList = bookArrayList;
        }
    }

    @Override
    public BigImgRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // getItemViewType is not overridden, so viewType is ignored and the flag pair alone picks
        // the layout, for example isList false and isBig true gives the big image cell.
        if (isList) {
            if (isBig) {
                v = layoutInflater.inflate(R.layout.item_big_list, parent, false);
            } else {
                v = layoutInflater.inflate(R.layout.item_small_list, parent, false);
            }
        } else {
            if (isBig) {
                v = layoutInflater.inflate(R.layout.item_big_img, parent, false);
            } else {
                v = layoutInflater.inflate(R.layout.item_small_img, parent, false);
            }
        }

        return new BigImgRVHolder(v, isBig, isList, isSinglePackage, isStore, isLand, channelLineCount, spanCount, marginH, marginB, ivHeight, ivWidth, channelClickListener);
    }

    @Override
    public void onBindViewHolder(BigImgRVHolder holder, int position) {
        Book b = bookArrayList.get(position);
        holder.bindModel(position, b);
    }

    @Override
    public int getItemCount() {
        return bookArrayList.size();
    }

    /**
     * Clears first, then copies. A null or empty argument leaves zero rows.
     */
    public void refreshData(ArrayList<Book> newBooks) {
        this.bookArrayList.clear();

        if (newBooks != null && !newBooks.isEmpty()) {
            this.bookArrayList.addAll(newBooks);
        }
        notifyDataSetChanged();
    }
}
