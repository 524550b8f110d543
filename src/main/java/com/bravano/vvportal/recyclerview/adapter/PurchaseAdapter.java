/*
 * Shows the user's purchases in a RecyclerView, with one placeholder row when there are none, and
 * keeps each row's download status up to date. refreshData loads purchases together with a goods
 * list that lines up with them by index. The bookDownload* callbacks update a book row straight
 * away. They also queue a background pass that recalculates every series containing that book and
 * posts changed series rows to the Handler. Row positions are cached per id in onBindViewHolder,
 * so the callbacks can find rows without scanning.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class PurchaseAdapter extends RecyclerView.Adapter {

    /**
     * getItemViewType returns VIEW_TYPE_NO_PURCHASE only for the single placeholder row of an
     * empty list, and VIEW_TYPE_HAVE_PURCHASE for every row otherwise.
     */
    public static final int VIEW_TYPE_NO_PURCHASE = 0;
    public static final int VIEW_TYPE_HAVE_PURCHASE = 1;

    private boolean screenIsLand;
    private LayoutInflater mInflater;
    private PurchaseHolder.PurchaseClickListener mPurchaseClickListener;
    private NoPurchaseHolder.NoPurchaseHeightListener mNoPurchaseHeightListener;

    /**
     * Maps a purchase id to the adapter position where that row was last bound, one array per
     * purchase type. A row that has never been bound has no entry.
     */
    private SparseArray<Integer> bookPositionArray;
    private SparseArray<Integer> seriesPositionArray;

    /**
     * Receives a message with what 0 and the series row position as obj from the background series
     * update. When it is null, those updates are computed but not posted.
     */
    private final Handler mHandler;

    /**
     * updateSeriesProgressWithStatus reads both lists with the same index, so goods entry i must
     * belong to purchase i and must be a Series whenever that purchase's type is 2.
     */
    private ArrayList<Purchase> purchases;
    private ArrayList<Goods> seriesGoodsList;
    /**
     * Given to the placeholder holder. It starts true and refreshData sets it false unless both
     * incoming lists are non-empty.
     */
    private boolean hideCryFace;

    public PurchaseAdapter(Context context, boolean screenIsLand, Handler handler, PurchaseHolder.PurchaseClickListener mPurchaseClickListener, NoPurchaseHolder.NoPurchaseHeightListener mNoPurchaseHeightListener) {
        super();

        mInflater = LayoutInflater.from(context);

        this.screenIsLand = screenIsLand;
        this.mPurchaseClickListener = mPurchaseClickListener;
        this.mNoPurchaseHeightListener = mNoPurchaseHeightListener;

        seriesPositionArray = new SparseArray<>();
        bookPositionArray = new SparseArray<>();

        this.mHandler = handler;

        purchases = new ArrayList<>();
        seriesGoodsList = new ArrayList<>();

        hideCryFace = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder purchaseHolder;
        if (viewType == VIEW_TYPE_HAVE_PURCHASE) {
            View purchaseView = mInflater.inflate(R.layout.holder_purchase, parent, false);
            purchaseHolder = new PurchaseHolder(purchaseView, screenIsLand);
            ((PurchaseHolder) purchaseHolder).setOnPurchaseAddCollClickListener(mPurchaseClickListener);
        } else {
            View noPurchaseView = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
            purchaseHolder = new NoPurchaseHolder(noPurchaseView, mNoPurchaseHeightListener);
        }

        return purchaseHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PurchaseHolder) {
            Purchase p = purchases.get(position);

            // Type 1 rows are cached as books and every other type as series, so later download
            // callbacks can find the row by id.
            if (p.type == 1) {
                bookPositionArray.put(p.id, position);
            } else {
                seriesPositionArray.put(p.id, position);
            }

            PurchaseHolder purchaseHolder = (PurchaseHolder) holder;
            purchaseHolder.bindModel(p, position);

        } else if (holder instanceof NoPurchaseHolder) {
            NoPurchaseHolder noPurchaseHolder = (NoPurchaseHolder) holder;
            noPurchaseHolder.bindModel(0, hideCryFace);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int size = purchases.size();
        // Depends only on whether the list is empty, not on position. With 0 purchases,
        // getItemCount reports 1 and that row is the placeholder.
        return size == 0 ?  VIEW_TYPE_NO_PURCHASE : VIEW_TYPE_HAVE_PURCHASE;
    }

    @Override
    public int getItemCount() {
        int size = purchases.size();
        if (size == 0) {
            return 1;
        } else {
            return size;
        }
    }

    /**
     * Copies into the adapter's own lists, and only when both inputs are non-empty. For example, 3
     * purchases with an empty goods list leave both lists cleared, one placeholder row and
     * hideCryFace false.
     */
    public void refreshData(ArrayList<Purchase> purchases, ArrayList<Goods> seriesGoodsList) {
        hideCryFace = false;
        this.purchases.clear();
        this.seriesGoodsList.clear();
        if (purchases != null && !purchases.isEmpty() && seriesGoodsList != null && !seriesGoodsList.isEmpty()) {
            hideCryFace = true;
            this.purchases.addAll(purchases);
            this.seriesGoodsList.addAll(seriesGoodsList);
        }

        notifyDataSetChanged();
    }

    /**
     * Queues the series recalculation first, then marks the book row and redraws it if it is
     * found. The three callbacks differ only in their pair of statuses: start passes 1 and sets 1,
     * OK passes 4 and sets 3, stop passes 3 and sets 2.
     */
    public void bookDownloadStart(int bookId) {
        updateSeriesProgressWithStatus(bookId, 1);

        int position = getPos(1, bookId);

        if (position != -1) {
            Purchase purchase = purchases.get(position);
            purchase.dStatus = 1;
            notifyItemChanged(position);
        }
    }

    public void bookDownloadOK(int bookId) {
        updateSeriesProgressWithStatus(bookId, 4);

        int position = getPos(1, bookId);

        if (position != -1) {
            Purchase purchase = purchases.get(position);
            purchase.dStatus = 3;
            notifyItemChanged(position);
        }
    }

    public void bookDownloadStop(int bookId) {
        updateSeriesProgressWithStatus(bookId, 3);

        int position = getPos(1, bookId);

        if (position != -1) {
            Purchase purchase = purchases.get(position);
            purchase.dStatus = 2;
            notifyItemChanged(position);
        }
    }

    /**
     * Type 1 looks up books and any other value looks up series. A book whose row has not been
     * bound is looked up in the list; a series then gives -1.
     */
    private int getPos(int type, int id) {
        int position;
        if (type == 1) {
            position = getBookPositionById(id);
        } else {
            position = getSeriesPositionById(id);
        }
        return position;
    }

    /**
     * Tries the bind cache first. The loop runs only while i is still -1 and stops at the first
     * matching book, so a cache miss costs one scan and a book that is absent gives -1.
     */
    public int getBookPositionById(int id) {

        int i = -1;
        Integer p = bookPositionArray.get(id);
        if (p != null) {
            i = p;
        }
        for (int j = 0; i == -1 && j < purchases.size(); j++) {
            if (purchases.get(j).type == 1 && purchases.get(j).id == id) i = j;
        }
        return i;
    }

    /**
     * Uses the cache only, so a series row that has not been bound yet gives -1.
     */
    public int getSeriesPositionById(int id) {
        int i = -1;
        Integer p = seriesPositionArray.get(id);
        if (p != null) {
            i = p;
        }
        return i;
    }

    public void updateSeriesProgressWithStatus(final int bookId, final int status) {
        // Runs on the application's executor, not on the caller's thread, which is why changed
        // rows are reported through mHandler instead of notifyItemChanged.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase p = purchases.get(i);
                        if (p.type == 2) {
                            Series s = (Series) seriesGoodsList.get(i);

                            // Wrapping both sides in commas matches whole ids only. With bookIdStr
                            // "12,34", book 34 finds ",34," in ",12,34,", but book 3 finds no
                            // ",3,".
                            if (("," + s.bookIdStr + ",").contains("," + bookId + ",")) {
                                // UITool works out the series status from the series, the book,
                                // the reported status and the series' current dStatus. Null means
                                // nothing to apply, and element 0 is the new series status.
                                int[] statusArray = UITool.getSeriesDownloadStatus(s, bookId, status, p.dStatus);

                                if (statusArray != null) {
                                    int originalStatus = p.dStatus;
                                    p.dStatus = statusArray[0];

                                    final int position = getSeriesPositionById(p.id);
                                    // dStatus is updated even when the row has no cached position.
                                    // A message is posted only when the status really changed and
                                    // the row has been bound.
                                    if (position != -1 && originalStatus != statusArray[0]) {
                                        if (mHandler != null) {
                                            Message message = mHandler.obtainMessage(0, position);
                                            mHandler.sendMessage(message);
                                        }
                                    }

                                }

                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception raised in the loop, such as a failed cast or index, is logged
                    // here so it does not escape the executor task.
                    LogTool.error(e);
                }
            }
        });
    }
}
