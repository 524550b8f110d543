/*
 * Shows a series' books in a three-column grid and keeps each cell in step with download and
 * payment events. onCreate reads the books from the arguments, builds a per-instance request tag
 * and registers a local broadcast receiver, and onCreateView attaches a BookshelfSeriesAdapter to
 * the RecyclerView. Cell clicks come back through OnBSItemClickListener to open a book, start or
 * stop a download, ask for login or start payment. The receiver turns each download broadcast into
 * an adapter update by book id, and onDestroy cancels tagged requests, unregisters the receiver
 * and clears handler work.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfSeriesAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;

public class BookShelfSeriesItemFragment extends VVPBaseFragment implements BookshelfBodyHolder.OnBSItemClickListener,View.OnTouchListener{

    /**
     * Network requests from this fragment are grouped under this tag, so onDestroy can cancel them
     * all in one call.
     */
    private String VOLLEY_TAG;
    private VVPBaseActivity mActivity;
    private ArrayList<Book> mBooks;
    private Handler mHandler;

    private RecyclerView rv;
    private BookshelfSeriesAdapter adapter;

    /**
     * True only on a tablet in landscape; the adapter receives it.
     */
    private boolean screenIsLand;

    /**
     * Position of the cell whose payment was started; -1 means no purchase is pending.
     */
    private int buyPosition = -1;

    private BookshelfSeriesReceiver mReceiver;

    public static BookShelfSeriesItemFragment newInstance(ArrayList<Book> books,int i) {
        BookShelfSeriesItemFragment bssif = new BookShelfSeriesItemFragment();
        Bundle data = new Bundle();
        data.putSerializable("data", books);
        data.putInt("position",i);
        bssif.setArguments(data);
        return bssif;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tag is saved so that a recreated fragment reuses it instead of building a new one.
        outState.putString("key_frag_volley_tag", VOLLEY_TAG);
    }

    @Override
    public void onDestroy() {
        // Teardown order: cancel requests, stop broadcasts, then drop posted handler work, so no
        // callback reaches the fragment as it goes away.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast expects a VVPBaseActivity host; any other activity raises ClassCastException
        // here.
        mActivity = (VVPBaseActivity) activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();
        Bundle args = getArguments();
        mHandler = new Handler();
        if (args != null) {
            mBooks = (ArrayList<Book>) args.getSerializable("data");
            int i = args.getInt("position");
            if (savedInstanceState == null) {
                // A new tag joins a fixed prefix, the current time in ms and the page position;
                // e.g. time 1000 and position 2 give "frag_bookshelf_series_item10002".
                VOLLEY_TAG = "frag_bookshelf_series_item" + System.currentTimeMillis() + i;
            } else {
                VOLLEY_TAG = savedInstanceState.getString("key_frag_volley_tag");
            }
            // The receiver is registered only when arguments exist; without them mReceiver stays
            // null.
            initReceiver();
        } else {
            mActivity.showToast(R.string.error_text_net_error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_bookshelf_series, container, false);
        getViews(contentView);
        setViews();
        return contentView;
    }

    private void getViews(View contentView) {
        rv = (RecyclerView) contentView.findViewById(R.id.rv_book_shelf_series);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        adapter = new BookshelfSeriesAdapter(mActivity, screenIsLand,mHandler,mBooks,this);
        // Three columns per row.
        GridLayoutManager glm = new GridLayoutManager(mActivity, 3);
        rv.setLayoutManager(glm);
        rv.setAdapter(adapter);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the result of BookshelfWorker.checkLongClick; when that is true, the touch is
        // consumed and the RecyclerView never sees it.
        return adapter != null && BookshelfWorker.checkLongClick(adapter);
    }

    @Override
    public void onBSDeleteClick(View v, int position, ShelfItem item) {
    }

    @Override
    public void onBSBookClick(View v, int position, ShelfItem item) {
        // The series dialog closes before the viewer opens the goods by id.
        BroadcastTool.closeSeriesDialog();
        BookViewerWorker.getInstance().openBookLoadingAct(item.goods.id, false, item.goods.companyId,
                item.goods.companyIdentifier, item.goods.identifier);
    }

    @Override
    public void onBSBottomClick(View v, int position, ShelfItem item, int bottomType) {
        // bottomType codes as handled here: 4 stops the item's download, 2 shows login, 3 starts
        // payment, and any other value starts a download.
        if (bottomType == 4) {
            BookViewerWorker.getInstance().stopDownloadByItem(item);
        } else if (bottomType == 2) {
            mActivity.showLoginDialog();
            BroadcastTool.closeSeriesDialog();
        } else if (bottomType == 3) {
            // Stored before payment so that the later pay-success broadcast knows which cell to
            // update.
            buyPosition = position;
            alipay(item);
            BroadcastTool.closeSeriesDialog();
        } else {
            BookViewerWorker.getInstance().downloadItem(item);
        }
    }

    private void alipay(ShelfItem item) {
        if (RequestWorker.networkIsAvailable()) {
            String cover;
            // Items of type 1 are treated as books, taking the cover and a discounted price from
            // the Book; any other type is cast to Series for its thumbnail and uses the current
            // price.
            if (item.type == 1) {
                cover = item.goods.cover;
            } else {
                cover = ((Series) item.goods).thumb;
            }

            double price;
            if (item.type == 1) {
                price = TextTool.calculateDiscountPrice((Book) item.goods);
            } else {
                price = item.goods.curPrice;
            }

            // The price is passed as text from String.valueOf(double), e.g. 12.5 becomes "12.5"
            // and 10 becomes "10.0".
            mActivity.showPayFragment(item.goods.id, item.type, item.goods.name, String.valueOf(price),
                    item.goods.companyIdentifier, item.goods.identifier, item.goods.companyId,cover);

        } else {
            mActivity.networkErrorToast();
        }
    }

    private void buyBookSuccess() {
        // Acts only when a payment was started from this fragment, then resets to -1 so a repeated
        // broadcast does not mark the cell again.
        if (buyPosition != -1) {
            adapter.buySuccess(buyPosition);
            buyPosition = -1;
        }
    }

    private void initReceiver() {
        mReceiver = new BookshelfSeriesReceiver();
        // Six download actions plus payment success, each handled by the receiver below.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_download_start");
        mFilter.addAction("action_download_stop");
        mFilter.addAction("action_download_error");
        mFilter.addAction("action_download_update_progress");
        mFilter.addAction("action_download_ok");
        mFilter.addAction("action_download_wait");
        mFilter.addAction("action_book_pay_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    //更新下载进度
    private void handleDownloadUpdateProgress(Intent intent) {
        // Events without a download id (-1) are ignored; progress defaults to 0 when absent.
        int bookId = intent.getIntExtra("key_download_id", -1);
        int pro = intent.getIntExtra("key_download_progress", 0);
        if (bookId != -1) {
            adapter.updateProgress(bookId, pro);
        }
    }

    //开始下载
    private void handleDownloadStart(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadStart(bookId);
        }
    }

    //暂停下载
    private void handleDownloadStop(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadStop(bookId);
        }
    }

    //下载完成
    private void handleDownloadFinish(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadFinish(bookId);
        }
    }

    //开始等待
    private void handleDownloadWait(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadWait(bookId);
        }
    }

    class BookshelfSeriesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // on this delivery.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity,intent)) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "action_download_start":
                    handleDownloadStart(intent);
                    break;
                case "action_download_stop":
                // An error updates the cell the same way as a stop.
                case "action_download_error":
                    handleDownloadStop(intent);
                    break;
                case "action_download_update_progress":
                    handleDownloadUpdateProgress(intent);
                    break;
                case "action_download_ok":
                    handleDownloadFinish(intent);
                    break;
                case "action_download_wait":
                    handleDownloadWait(intent);
                    break;
                case "action_book_pay_success":
                    // The extra is checked only against -1; which cell is updated comes from
                    // buyPosition, not from this value.
                    int status = intent.getIntExtra("key_detail_item_id", -1);
                    if (status != -1) {
                        buyBookSuccess();
                    }
                    break;
            }
        }
    }
}
