/*
 * Lists the books of one series, one Book per adapter position and no header. Each bind wraps the
 * Book in a new ShelfItem and records its position in bookArray. The download callbacks find a row
 * through getBookPosition, change the Book's download fields in place and redraw that row. mBooks
 * is the caller's list, so refreshData clearing and refilling it changes that list too.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;
import java.util.HashMap;

public class BookshelfSeriesAdapter extends RecyclerView.Adapter implements OnBSLongClickListener{
    //common
    private final LayoutInflater mInflater;
    /**
     * Given to each holder this adapter creates.
     */
    private final Handler mHandler;

    // body
    private boolean screenIsLand;
    private BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener;
    /**
     * Kept by reference from the constructor without a null check.
     */
    private ArrayList<Book> mBooks;
    private HashMap<Integer, BookshelfBodyHolder> holderMap;
    private SparseIntArray bookArray;
    private boolean longClickFlag;
    private int longClickPosition;

    // bookshelf series adapter
    public BookshelfSeriesAdapter(Context context, boolean screenIsLand, Handler mHandler,
                                  ArrayList<Book> mBooks,
                                  BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener) {
        mInflater = LayoutInflater.from(context);
        this.screenIsLand = screenIsLand;
        this.mOnBSItemClickListener = mOnBSItemClickListener;

        this.mBooks = mBooks;

        this.mHandler = mHandler;
        holderMap = new HashMap<>();
        bookArray = new SparseIntArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;

        v = mInflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
        vh = new BookshelfBodyHolder(v, screenIsLand, this, mHandler);
        ((BookshelfBodyHolder)vh).setOnBSItemClickListener(mOnBSItemClickListener);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Book book = mBooks.get(position);
        // A fresh wrapper is made on each bind around the shared Book, so download fields changed
        // on the Book appear at the next bind.
        ShelfItem shelfItem = new ShelfItem(1, -1L, -1, book);
        bookArray.put(book.id, position);

        // Recorded before binding so updateProgress can set the progress bar directly. bindModel
        // gets 1 here, where BookshelfAdapter passes 2.
        holderMap.put(position, ((BookshelfBodyHolder) holder));
        ((BookshelfBodyHolder) holder).bindModel(shelfItem, position, 1);
    }

    // 暂停下载
    public void downloadStop(int id) {
        int pos = getBookPosition(id);
        // Position 0 is a real row here, so pos >= 0. An unknown id yields -1, and the item.id
        // check still guards the row that was found.
        if (pos >= 0) {
            Book item = getItem(pos);
            if (item != null) {
                if (item.id == id) {
                    item.dStatus = 2;
                    notifyItemChanged(pos);
                }
            }
        }
    }

    // 下载完成
    public void downloadFinish(int id) {
        int pos = getBookPosition(id);
        if (pos >= 0) {
            Book item = getItem(pos);
            if (item != null) {
                if (item.id == id) {
                    item.dStatus = 3;
                    notifyItemChanged(pos);
                }
            }
        }
    }

    // 开始下载
    public void downloadStart(int id) {
        int pos = getBookPosition(id);
        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null) {
                if (book.id == id) {
                    // A stored progress of 0 is raised to 3, and any other value is kept.
                    if (book.dProgress == 0) {
                        book.dProgress = 3;
                    }
                    book.dStatus = 1;
                    notifyItemChanged(pos);
                }
            }
        }
    }

    // 下载等待
    public void downloadWait(int id) {
        int pos = getBookPosition(id);
        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null) {
                if (book.id == id) {
                    if (book.dProgress == 0) {
                        book.dProgress = 3;
                    }
                    book.dStatus = 4;
                    notifyItemChanged(pos);
                }
            }
        }
    }

    // 更新进度
    public void updateProgress(int id, int progress) {

        int pos = getBookPosition(id);
        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null) {
                if (book.id == id) {
                    // Unlike BookshelfAdapter.updateProgress, this path always redraws the row
                    // after storing the progress, even when the status was already 1.
                    if (BookshelfWorker.whetherChangeProgress(book)) {
                        book.dProgress = progress;
                        BookshelfBodyHolder holder = holderMap.get(pos);
                        if (holder != null && holder.getAdapterPosition() == pos) {
                            holder.pb.setProgress(progress);
                        }
                        if (book.dStatus != 1) {
                            book.dStatus = 1;
                        }
                        notifyItemChanged(pos);
                    }
                }
            }
        }
    }

    public int getBookPosition(int id) {
        // Uses the cached position when it still matches, otherwise searches mBooks. A missing id
        // gives -1.
        int pos = bookArray.get(id, -1);
        // The cached position is used only if it is in range and the Book there still has this id.
        // If the Book with id 7 moves from position 2 to 0 without a refresh, the check fails and
        // the scan returns 0.
        if (pos >= 0 && pos < mBooks.size() && mBooks.get(pos).id == id) {
            return pos;
        }
        for (int i = 0; i < mBooks.size(); i++) {
            if (mBooks.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    @Override
    public boolean getLongClickFlag() {
        synchronized (this) {
            return longClickFlag;
        }
    }

    @Override
    public void setLongClickFlag(boolean b, int position) {
        synchronized (this) {
            longClickFlag = b;
            longClickPosition = position;
        }
    }

    @Override
    public void hideLongClickFlag() {
        if (longClickPosition != -1) {
            // Cancels the long-pressed holder's pending runnable and rebinds every row.
            holderMap.get(longClickPosition).cancelRunnable();
            notifyDataSetChanged();
        }
    }

    public void refreshData(ArrayList<Book> books) {
        mBooks.clear();
        // The cache is cleared together with the list, so no entry survives from the old contents.
        bookArray.clear();
        if (books != null) {
            if (!books.isEmpty()) {
                mBooks.addAll(books);
            }
        }
        notifyDataSetChanged();
    }

    // 物品
    public Book getItem(int position) {
        Book book = null;
        // There is no lower bound check. Callers pass positions already checked to be >= 0.
        if (position < mBooks.size()) {
            book = mBooks.get(position);
        }
        return book;
    }

    // 购买成功
    public void buySuccess(int pos) {
        if (pos >= 0) {
            Book book = getItem(pos);
            if (book != null) {
                book.payed = 2;
                notifyItemChanged(pos);
            }
        }
    }
}
