/*
 * Drives the bookshelf list. Position 0 is a header showing read records, and each later position
 * is one shelf item, book or series, so list index i sits at adapter position i + 1. Bound rows
 * record their position per id in bookArray and seriesArray, and the download callbacks use these
 * to find and redraw a row. Both caches are filled in onBindViewHolder and cleared when the list
 * is replaced or shrinks. Series rows recompute their books' combined download state on a single
 * background thread, under itemsLock, and report changed positions through progressHandler.
 * Removal and refresh also stop downloads and update the database and broadcasts.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookshelfAdapter extends RecyclerView.Adapter implements OnBSLongClickListener{
    //common
    private final LayoutInflater mInflater;
    /**
     * Given to each body holder this adapter creates.
     */
    private final Handler longClickHandler;
    /**
     * Gets a message whose obj is a series row's adapter position when that series' status or
     * progress changes. When it is null, no message is sent.
     */
    private final Handler progressHandler;

    // head
    public static final int TYPE_HEAD = 0;
    private BookshelfHeadHolder.OnRecordClickListener mOnRecordClickListener;
    private BookshelfHeadHolder headHolder;
    private ArrayList<ReadRecord> records;

    // body
    public static final int TYPE_BODY = 1;
    /**
     * Static and single-threaded, so series updates from every adapter instance run one at a time,
     * in the order they were submitted.
     */
    private static final ExecutorService SERIES_UPDATE_EXECUTOR = Executors.newSingleThreadExecutor();
    private boolean screenIsLand;
    private BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener;
    private ArrayList<ShelfItem> shelfItems;
    /**
     * Maps an adapter position to the body holder last bound there. Entries are overwritten on
     * rebind and never removed. updateProgress and hideLongClickFlag read it.
     */
    private HashMap<Integer, BookshelfBodyHolder> holderMap;
    /**
     * Maps a book id to its adapter position, filled on bind.
     */
    private SparseIntArray bookArray;
    /**
     * Maps a series id to its adapter position. Writes happen under itemsLock because the
     * background series task reads it.
     */
    private SparseIntArray seriesArray;
    /**
     * Guards shelfItems and seriesArray between the UI thread and SERIES_UPDATE_EXECUTOR.
     */
    private final Object itemsLock = new Object();
    private boolean longClickFlag;
    /**
     * hideLongClickFlag skips its work only when this is -1.
     */
    public int longClickPosition;

    // bookshelf adapter
    public BookshelfAdapter(Context context, boolean screenIsLand,
                            Handler longClickHandler,
                            Handler progressHandler,
                            ArrayList<ShelfItem> shelfItems,
                            ArrayList<ReadRecord> records,
                            BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener,
                            BookshelfHeadHolder.OnRecordClickListener mOnRecordClickListener) {

        mInflater = LayoutInflater.from(context);
        this.screenIsLand = screenIsLand;
        this.mOnBSItemClickListener = mOnBSItemClickListener;
        this.mOnRecordClickListener = mOnRecordClickListener;
        this.longClickHandler = longClickHandler;
        this.progressHandler = progressHandler;

        holderMap = new HashMap<>();
        bookArray = new SparseIntArray();
        seriesArray = new SparseIntArray();

        // A null list is replaced by an empty one, so getItemCount and binding never see null. A
        // non-null list is kept by reference, so the caller and this adapter share its changes.
        if (shelfItems == null) {
            this.shelfItems = new ArrayList<>();
        }
        else {
            this.shelfItems = shelfItems;
        }

        if (records == null) {
            this.records = new ArrayList<>();
        }
        else {
            this.records = records;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        // Only position 0 gets TYPE_HEAD; see getItemViewType.
        if (viewType == TYPE_HEAD) {
            v = mInflater.inflate(R.layout.holder_book_shelf_header, parent, false);
            vh = new BookshelfHeadHolder(v, this);
            ((BookshelfHeadHolder)vh).setOnRecordClickListener(mOnRecordClickListener);
        }
        else {
            v = mInflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
            vh = new BookshelfBodyHolder(v, screenIsLand, this, longClickHandler);
            ((BookshelfBodyHolder)vh).setOnBSItemClickListener(mOnBSItemClickListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BookshelfHeadHolder) {
            ((BookshelfHeadHolder) holder).bindModel(records);
            // Kept so changeHeaderBg can reach the header. Until the first bind it is null and
            // changeHeaderBg does nothing.
            headHolder = ((BookshelfHeadHolder) holder);
        }
        else if (holder instanceof BookshelfBodyHolder) {
            // Position 1 maps to index 0 because the header takes position 0.
            ShelfItem shelfItem = shelfItems.get(position - 1);
            // type 1 is handled as a book throughout this class. Any other type is cached as a
            // series.
            if (shelfItem.type == 1) {
                bookArray.put(shelfItem.goods.id, position);
            }
            else {
                synchronized (itemsLock) {
                    seriesArray.put(shelfItem.goods.id, position);
                }
            }

            // Recorded before bindModel so updateProgress can set this holder's progress bar
            // without a rebind.
            holderMap.put(position, ((BookshelfBodyHolder) holder));
            ((BookshelfBodyHolder) holder).bindModel(shelfItem, position, 2);
        }
    }

    // 更换历史背景
    public void changeHeaderBg(Bitmap bm) {
        if (headHolder != null) {
            headHolder.setBg(bm);
        }
    }

    // 暂停下载
    public void downloadStop(int id) {

        // 找到对应的系列并更新
        updateSeriesProgressWithStatus(id, 3);

        // The containing series is updated on a background thread first. The book's own row is
        // updated here.
        int pos = getBookPosition(id);
        // getBookPosition gives -1 for a book not on the shelf, and position 0 is the header, so
        // only pos > 0 is a book row.
        if (pos > 0) {
            ShelfItem item = getItem(pos);
            if (item != null) {
                item.goods.dStatus = 2;
                notifyItemChanged(pos);
            }
        }
    }

    // 下载完成
    public void downloadFinish(int id) {

        // 找到对应的系列并更新
        updateSeriesProgressWithStatus(id, 4);

        int pos = getBookPosition(id);
        if (pos > 0) {
            ShelfItem item = getItem(pos);
            if (item != null) {
                item.goods.dStatus = 3;
                notifyItemChanged(pos);
            }
        }
    }

    // 开始下载
    public void downloadStart(int id) {

        // 找到对应的系列并更新
        updateSeriesProgressWithStatus(id, 1);

        int pos = getBookPosition(id);
        if (pos > 0) {
            ShelfItem item = getItem(pos);
            if (item != null) {
                // A stored progress of 0 is raised to 3. Any other value is kept, e.g. 40 stays
                // 40.
                if (item.goods.dProgress == 0) {
                    item.goods.dProgress = 3;
                }
                item.goods.dStatus = 1;
            }
            // Unlike the other callbacks, this one redraws the row even when getItem returns null.
            notifyItemChanged(pos);
        }
    }

    // 下载等待
    public void downloadWait(int id) {

        // 找到对应的系列并更新
        updateSeriesProgressWithStatus(id, 0);

        int pos = getBookPosition(id);
        if (pos > 0) {
            ShelfItem item = getItem(pos);
            if (item != null) {
                if (item.goods.dProgress == 0) {
                    item.goods.dProgress = 3;
                }
                item.goods.dStatus = 4;
                notifyItemChanged(pos);
            }
        }
    }

    // 更新进度
    public void updateProgress(int id, int progress) {

        // 找到对应的系列并更新
        updateSeriesProgressWithStatus(id, 2);

        int pos = getBookPosition(id);
        if (pos > 0) {
            ShelfItem item = getItem(pos);
            if (item == null) {
                return;
            }
            // BookshelfWorker decides whether this item takes progress. If it does not, neither
            // the value nor the row changes.
            if (!BookshelfWorker.whetherChangeProgress(item)) {
                return;
            }
            item.goods.dProgress = progress;
            BookshelfBodyHolder holder = holderMap.get(pos);
            // The holder may have been recycled for another row, so the bar is set only if it
            // still sits at pos. A full rebind happens only when the status has to switch to 1.
            if (holder != null && holder.getAdapterPosition() == pos) {
                holder.pb.setProgress(progress);
            }
            if (item.goods.dStatus != 1) {
                item.goods.dStatus = 1;
                notifyItemChanged(pos);
            }
        }
    }

    @Override
    public int getItemCount() {
        return shelfItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEAD : TYPE_BODY;
    }

    @Override
    public boolean getLongClickFlag() {
        synchronized (this) {
            return longClickFlag;
        }
    }

    @Override
    public void setLongClickFlag(boolean b, int position) {
        // Both fields are set under the adapter's monitor, the same lock getLongClickFlag reads
        // under.
        synchronized (this) {
            longClickFlag = b;
            longClickPosition = position;
        }
    }

    @Override
    public void hideLongClickFlag() {
        // Cancels the pending runnable of the holder at the long-pressed position, then rebinds
        // every row.
        if (longClickPosition != -1) {
            holderMap.get(longClickPosition).cancelRunnable();
            notifyDataSetChanged();
        }
    }

    // 从书架中删除
    public ArrayList<ReadRecord> remove(int bookId, int type) {

        // pos is -1 for an unknown type or book and 0 for an unbound series, and neither passes
        // pos > 0. In that case the list is still redrawn and null is returned.
        int pos = getPositionByTypeAndId(bookId, type);
        ArrayList<ReadRecord> records = null;

        if (pos > 0) {
            final ShelfItem item = getItem(pos);
            if (item != null) {
                handleRemoveItem(item);
                // removeRecord returns this adapter's own records list, not a filtered copy.
                records = removeRecord(item);
            }
        }

        notifyDataSetChanged();
        return records;
    }

    private void handleRemoveItem(ShelfItem item) {
        // Download cleanup is queued on the application's executor and works on the captured item,
        // while the list change below runs at once on this thread.
        deleteItemDataAndDownload(item);
        synchronized (itemsLock) {
            shelfItems.remove(item);
            // Later rows shift, so stored positions are dropped and refilled on the next bind.
            bookArray.clear();
            seriesArray.clear();
        }

        if (item.type == 1) {
            bookArray.delete(item.goods.id);

            // Each removal is broadcast to the detail screen by goods id, for a book or for a
            // series.
            BroadcastTool.sendBookDelCollToDetail(item.goods.id);
        }
        else {
            seriesArray.delete(item.goods.id);

            BroadcastTool.sendSeriesDelCollToDetail(item.goods.id);
        }
    }

    private void deleteItemDataAndDownload(final ShelfItem item) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Queue membership is read before the download is stopped, and that earlier answer
                // is what deleteFileByItem receives.
                boolean status = DownloadManager.getInstance().itemIsInQueue(item);
                // 取消下载
                BookViewerWorker.getInstance().stopDownloadByItem(item);
                // 删除数据库数据
                BookViewerWorker.getInstance().clearDownloadInfoByItem(item);
                // 删除文件
                BookViewerWorker.getInstance().deleteFileByItem(item, status);

                BroadcastTool.sendAddDelCollectionToBS();
            }
        });
    }

    // 从记录中删除
    public ArrayList<ReadRecord> removeRecord(ShelfItem item) {
        // Removing a series also removes each shelf book whose id is listed in its comma-separated
        // bookIdStr.
        if (item.type != 1) {
            String bookIdStr = ((Series) item.goods).bookIdStr;
            checkRemoveBookWhenRemoveSeries(bookIdStr);
        }
        BroadcastTool.sendBSRefresh();
        // 从数据库中删除
        DatabaseWorker.removeRecordByItem(item);

        return records;
    }

    private void checkRemoveBookWhenRemoveSeries(String bookIdStr) {
        ArrayList<ShelfItem> itemList = new ArrayList<>();

        for (ShelfItem shelfItem : shelfItems) {
            if (shelfItem.type == 1
                    && ("," + bookIdStr + ",").contains("," + shelfItem.goods.id + ",")) {
                itemList.add(shelfItem);
            }
        }
        // The matches are collected first, so the database delete runs once for the batch and the
        // removals below do not change shelfItems while it is being scanned.
        DatabaseWorker.delCollBookFromList(itemList);

        for (ShelfItem shelfItem : itemList) {
            handleRemoveItem(shelfItem);
        }
    }

    // 物品
    private ShelfItem getItem(int position) {
        ShelfItem item = null;
        // Callers pass pos > 0, so the lower bound holds. A position past the end gives null, e.g.
        // position 5 with 3 items.
        if (position - 1 < shelfItems.size()) {
            item = shelfItems.get(position - 1);
        }
        return item;
    }

    // 购买成功
    public void buySuccess(int id, int type) {
        int pos = getPositionByTypeAndId(id, type);
        if (pos > 0) {
            ShelfItem item = getItem(pos);
            if (item != null) {
                // 2 is the payed value the series task requires before it updates a series.
                item.goods.payed = 2;
                notifyItemChanged(pos);
            }
        }
    }

    public void setAddCountDef(int seriesId) {

        // type 2 selects the series cache.
        int pos = getPositionByTypeAndId(seriesId, 2);
        if (pos > 0) {
            ShelfItem item = getItem(pos);
            if (item != null) {
                ((Series) item.goods).addBookCount = 0;
                notifyItemChanged(pos);
            }
        }
        // The database count is reset even when the series row is not bound.
        DatabaseWorker.setAddCountDef(seriesId);
    }

    // 物品的位置
    private int getPositionByTypeAndId(int id, int type) {
        int pos = -1;
        if (type == 1) {
            pos = getBookPosition(id);
        }
        else if (type == 2) {
            pos = getSeriesPosition(id);
        }
        return pos;
    }

    private int getBookPosition(int id) {
        // A book whose row has not been bound yet is looked up in the list.
        int pos = bookArray.get(id, -1);
        // The loop runs only when the cache missed. It turns list index i into position i + 1 and
        // leaves -1 if no book has this id.
        for (int i = 0; pos < 0 && i < shelfItems.size(); i++) {
            if (shelfItems.get(i).type == 1 && shelfItems.get(i).goods.id == id) pos = i + 1;
        }
        return pos;
    }

    private int getSeriesPosition(int id) {
        // There is no fallback search. An unbound series gives SparseIntArray's default 0, which
        // the callers' pos > 0 check rejects.
        return seriesArray.get(id);
    }

    public ArrayList<ShelfItem> getItems() {
        // Returns the live list, so a caller's edits bypass itemsLock and the position caches.
        return this.shelfItems;
    }

    public void clear() {
        synchronized (itemsLock) {
            shelfItems.clear();
            // records is cleared in place, so a list handed out by getRecords or remove is emptied
            // as well.
            records.clear();
            bookArray.clear();
            seriesArray.clear();
        }
        notifyDataSetChanged();
    }

    public void refreshShelfData(ArrayList<ShelfItem> shelfItems,ArrayList<ReadRecord> records) {
        if (records != null) {
            this.records.clear();
            this.records.addAll(records);
        }
        // Runs against the old list before it is replaced, so downloads of items missing from the
        // new data get stopped.
        checkItemsWithNewItems(shelfItems);

        // A null or empty list keeps the current items. Only the records update and the redraw
        // still apply.
        if (shelfItems != null) {
            if (!shelfItems.isEmpty()) {
                synchronized (itemsLock) {
                    this.shelfItems.clear();
                    bookArray.clear();
                    seriesArray.clear();
                    this.shelfItems.addAll(shelfItems);
                }
            }
        }

        notifyDataSetChanged();
    }

    private void checkItemsWithNewItems(ArrayList<ShelfItem> newItems) {
        if (newItems == null || newItems.isEmpty()) return;

        final ArrayList<ShelfItem> stopList = new ArrayList<>();
        // Starts with every current item. Each one matched in newItems is taken out, so only items
        // absent from the new data are stopped below.
        stopList.addAll(shelfItems);

        for (int i = 0; i < shelfItems.size(); i++) {
            ShelfItem oriItem = shelfItems.get(i);
            for (ShelfItem newItem : newItems) {
                if (newItem.type == oriItem.type
                        && newItem.goods.id == oriItem.goods.id) {
                    whetherStopDownloadWhenChargeChange(oriItem, newItem);
                    synchronized (itemsLock) {
                        // The new object takes the old one's index, so order stays that of the
                        // current list. New ids are not added here.
                        shelfItems.set(i, newItem);
                    }

                    stopList.remove(oriItem);
                    break;
                }
            }
        }

        for (ShelfItem item : stopList) {
            BookViewerWorker.getInstance().stopDownloadByItem(item);
        }
    }

    private void whetherStopDownloadWhenChargeChange(ShelfItem oriItem, ShelfItem newItem) {

        // A series counts as charge 3. A change to 3 stops an unpaid item; a change to 2 stops it
        // when the member type is 2. Example: a book going from charge 1 to 3 with payed 1 is
        // stopped, and with payed 2 it continues.
        int newCharge = newItem.type == 1 ? ((Book) newItem.goods).charge : 3;
        int oriCharge = oriItem.type == 1 ? ((Book) oriItem.goods).charge : 3;

        if (newCharge != oriCharge) {
            if (newCharge == 3) {
                if (newItem.goods.payed != 2) {
                    changeItemDownloadStatusAndStop(newItem);
                }
            }
            else if (newCharge == 2) {
                if (MyApplication.instance.member.type == 2) {
                    changeItemDownloadStatusAndStop(newItem);
                }
            }
        }
    }

    private void changeItemDownloadStatusAndStop(ShelfItem newItem) {
        // An item already at dStatus 3 is left alone. Any other item gets 2 and its download
        // stopped.
        if (newItem.goods.dStatus != 3) {
            newItem.goods.dStatus = 2;
            BookViewerWorker.getInstance().stopDownloadByItem(newItem);
        }
    }

    public void updateShelfData(ArrayList<ShelfItem> shelfItems,ArrayList<ReadRecord> records) {
        // Only records already present are replaced, matched by book id. New records with no match
        // are not added, and this method requests no redraw.
        if (records != null) {
            for (int i = 0; i < this.records.size(); i++) {
                ReadRecord tempRecord = this.records.get(i);
                for (ReadRecord record : records) {
                    if (record.book.id == tempRecord.book.id) {
                        this.records.set(i, record);
                        break;
                    }
                }
            }
        }
        checkItemsWithNewItems(shelfItems);
    }

    public ArrayList<ReadRecord> getRecords() {
        return records;
    }

    public void updateSeriesProgressWithStatus(final int bookId,final int status) {
        // Runs off the UI thread, one update at a time in the order the broadcasts came, so a late
        // progress update cannot undo a book's finish. Any exception is logged and dropped.
        SERIES_UPDATE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShelfItem shelfItem;
                    Series series;

                    synchronized (itemsLock) {
                        for (int j = 0; j < shelfItems.size(); j++) {
                            shelfItem = shelfItems.get(j);
                            if (shelfItem.type == 2) {
                                if (shelfItem.goods.payed == 2) {
                                    series = (Series) shelfItem.goods;
                                    if (("," + series.bookIdStr + ",").contains("," + bookId + ",")) {

                                        // UITool derives the series' new status and progress pair
                                        // from this book's event. A null result means there is
                                        // nothing to apply.
                                        int[] dStatus = UITool.getSeriesDownloadStatus(series, bookId, status, shelfItem.goods.dStatus);

                                        if (dStatus != null) {

                                            int oldStatus = shelfItem.goods.dStatus;
                                            int oldProgress = shelfItem.goods.dProgress;
                                            shelfItem.goods.dStatus = dStatus[0];
                                            shelfItem.goods.dProgress = dStatus[1];

                                            int pos = getSeriesPosition(shelfItem.goods.id);
                                            if (pos > 0) {
                                                // A message is sent only for a bound row whose
                                                // status or progress actually changed. The adapter
                                                // is not notified from this thread; the position
                                                // goes to progressHandler instead.
                                                if (oldStatus != dStatus[0] || oldProgress != dStatus[1]) {
                                                    if (progressHandler != null) {
                                                        Message msg = longClickHandler.obtainMessage(0, pos);
                                                        progressHandler.sendMessage(msg);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }
}
