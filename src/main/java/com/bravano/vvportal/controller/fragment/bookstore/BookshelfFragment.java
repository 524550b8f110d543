/*
 * Shows the user's bookshelf as a grid in a RecyclerView and keeps it in step with events carried
 * by local broadcasts. Shelf data is never loaded directly: getShelfData sends a request
 * broadcast, and the reply comes back as action_bs_return_data to BookshelfReceiver. The receiver
 * either hands the items straight to the adapter or, for update requests, routes them through
 * UpdateShelfDataTask. Selecting the page starts a refresh chain: series book IDs, then the buy
 * list, then a shelf load with the update flag; on an error or without network, each step moves
 * straight on to the next. The header background is a blurred cover of the first read record, made
 * off the main thread in BlurBitmapTask and kept across recreation through the activity's data
 * fragment.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own touch listener, page-selection listener and item and record click
 * listener; it passes itself to the adapter in setViews and to the activity in onActivityCreated.
 */
public class BookshelfFragment extends VVPBaseFragment implements View.OnTouchListener, OnBookshelfPageSelectedListener,
        BookshelfBodyHolder.OnBSItemClickListener, BookshelfHeadHolder.OnRecordClickListener {

    /**用户最后一次阅读记录对应的书籍ID*/
    private static final String KEY_LAST_RECORD = "key_last_record";

    /**
     * Every network request from this fragment is queued under this tag, so onDestroy and
     * onBookshelfPageNotSelected can cancel them all in one call.
     */
    private String VOLLEY_TAG;

    /*-
     * 长按操作操作Handler
     */
    private Handler longClickHandler;

    /**
     * 用来处理进度更新
     */
    private Handler progressHandler;

    private RecyclerView rv;
    /**
     * Created in setViews during onCreateView, so it is null until the view exists;
     * progressHandler checks for that case.
     */
    private BookshelfAdapter adapter;

    private BookshelfReceiver mReceiver;

    /**
     * Number of grid columns: 3 on phones, and 4 in portrait or 6 in landscape on tablets; header
     * rows span all of them.
     */
    private int itemCount;

    /**
     * 是否是横屏
     */
    private boolean screenIsLand;

    /**
     * 上次出现的用来显示头部背景的阅读记录
     */
    private int lastReadRecord;

    /**
     * 用来判断是否改变头部背景的标志
     */
    private boolean checkHeaderChangeFlag;

    /**
     * Activity
     */
    private BookStoreActivity mActivity;

    /**
     * 用来模糊处理的bitmap
     */
    private Bitmap mBlurBM;

    /**
     * 书架第一次被选中
     */
    private boolean headFirstChangeFlag;

    public static BookshelfFragment newInstance() {
        return new BookshelfFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a BookStoreActivity; any other host makes it throw
        // ClassCastException.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered only after the activity exists, so that the activity can tell this fragment
        // when the bookshelf page is entered or left.
        mActivity.setOnBookshelfPageSelectedListener(this);
    }

    @Override
    public void onDestroy() {
        // Cancels tagged requests, unregisters the receiver and drops queued header and progress
        // runnables, so none of them reach the adapter after destruction.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        longClickHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new tag includes the current time, so two instances never cancel each other's
        // requests; a restored instance reuses its saved tag and can still cancel what it queued
        // before.
        if (savedInstanceState == null) {
            VOLLEY_TAG = "frag_bookshelf" + System.currentTimeMillis();
        } else {
            VOLLEY_TAG = savedInstanceState.getString("key_frag_volley_tag");
        }

        // Landscape layout is used only on tablets; a phone in landscape is still treated as
        // portrait here.
        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();
        // -1 matches no book ID, so the first read record always counts as a change.
        lastReadRecord = -1;

        // The receiver lives from onCreate to onDestroy, which is longer than the view, so it can
        // get broadcasts while the page is not shown.
        initReceiver();

        checkSavedInstance(savedInstanceState);

        longClickHandler = new Handler();
        // Messages with what 0 carry an adapter position in obj and redraw only that item; the
        // adapter receives this handler in setViews.
        progressHandler = new Handler(new Handler.Callback() {
            @SuppressWarnings("all")
            @Override
            public boolean handleMessage(Message msg) {
                // Ignores messages that arrive before the view has created the adapter.
                if (adapter == null) return false;
                switch (msg.what) {
                    case 0:
                        int position = (int) msg.obj;
                        adapter.notifyItemChanged(position);
                        break;
                }
                return false;
            }
        });
    }

    private void checkSavedInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the book ID whose cover last set the header, so later record lists are
            // compared against it.
            lastReadRecord = savedInstanceState.getInt(KEY_LAST_RECORD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf, container, false);

        getViews(view);

        setViews();

        // On recreation, the header reuses the blurred bitmap held by the data fragment instead of
        // waiting for a new blur.
        if (savedInstanceState != null) checkHeaderBg();

        // Forces the next header check to blur again, even if the first record's book matches the
        // restored lastReadRecord.
        checkHeaderChangeFlag = true;

        // false asks for a plain refresh, so handleReturnData passes the reply to refreshShelfData
        // and not to UpdateShelfDataTask.
        getShelfData(false);
        return view;
    }

    private void onQuitViewer() {
        // Leaving the reader forces a new header blur and a plain shelf reload, the same pair of
        // steps onCreateView takes.
        checkHeaderChangeFlag = true;
        getShelfData(false);
    }

    private void checkHeaderBg() {
        final Bitmap bsBitmap = mActivity.getDataFragment().getBookshelfBlurBitmap();
        if (bsBitmap != null) {
            mBlurBM = bsBitmap;
            // Posted rather than applied at once; this runs during onCreateView, and posting lets
            // the change happen after the view is returned.
            longClickHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.changeHeaderBg(bsBitmap);
                }
            });
            // The data fragment's copy is cleared once taken, so a later recreation finds it again
            // only if onSaveInstanceState stores it again.
            mActivity.getDataFragment().clearBookshelfBlurBitmap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 获得书架数据
     */
    private void getShelfData(boolean updateFlag) {
        // The shelf is requested by local broadcast, and handleReturnData reads the update flag
        // from the reply under the same key.
        Intent i = new Intent("action_bs_get_data");
        i.putExtra("key_bs_update_flag", updateFlag);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_book_shelf);
    }

    private void setViews() {
        rv.setHasFixedSize(true);

        adapter = new BookshelfAdapter(mActivity, screenIsLand, longClickHandler, progressHandler, null, null, this,
                this);

        itemCount = 3;
        // Example: on a tablet in landscape itemCount is 6, so a view type 0 row spans 6 columns
        // and each other item takes 1.
        if (MyApplication.instance.isPad) itemCount = DeviceInfoTool.screenIsLand() ? 6 : 4;

        GridLayoutManager manager = new GridLayoutManager(mActivity, itemCount);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                // View type 0 is the full-width row; every other type fills one column.
                return type == 0 ? itemCount : 1;
            }
        });

        rv.setLayoutManager(manager);

        rv.setAdapter(adapter);

        rv.setOnTouchListener(this);
    }

    /**
     * Returning true consumes the touch, so while BookshelfWorker reports long-click mode the list
     * does not scroll and the touch goes no further.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 判断是否处于长按模式
        return adapter != null && BookshelfWorker.checkLongClick(adapter);
    }

    @Override
    public void onBookshelfPageSelected(boolean openSeriesFlag, int seriesId, int seriesPayed) {
        // Only the first selection forces a header refresh; later selections change the header
        // only when the first read record's book changes.
        if (!headFirstChangeFlag) {
            checkHeaderChangeFlag = true;
            headFirstChangeFlag = true;
        }

        // -1 means no series was asked for, so no dialog opens.
        if (openSeriesFlag && seriesId != -1) {
            mActivity.openSeriesDialog(seriesId, seriesPayed);
        }

        // Starts the refresh chain, which ends in getShelfData(true) on every path shown here.
        getSeriesBookIds();
    }

    @Override
    public void onBookshelfPageNotSelected() {
        // Leaving the page cancels the chain's pending requests and any delayed header change;
        // queued progress redraws on progressHandler are not removed.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        longClickHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 点击删除图标
     */
    @Override
    public void onBSDeleteClick(View v, int position, ShelfItem item) {
        int id = item.goods.id;
        // 72 is the flag that handleWorkerSuccess and handleWorkerFail treat as a deletion result:
        // success removes the item, failure shows a toast.
        BookshelfWorker.handleDelColl(72, position, id, item.type, MyApplication.instance.member.id);
    }

    @Override
    public void onBSBookClick(View v, int position, ShelfItem item) {
        int id = item.goods.id;

        // Type 2 is a series and opens in a dialog; every other type opens as a book.
        if (item.type == 2) {
            /*-
             * 点击的是系列
             */
            mActivity.openSeriesDialog(id, item.goods.payed);

            //关闭对应ID的书籍数量显示
            Series series = (Series) item.goods;
            // Only a non-zero count is reset, so opening a series without new books does not touch
            // the adapter.
            if (series.addBookCount != 0) {
                adapter.setAddCountDef(id);
            }
        } else {
            openBook(id, false, item.goods.companyId, item.goods.companyIdentifier, item.goods.identifier);
        }
    }

    private void openBook(int id, boolean whetherAddColl, int bookCompanyId, String companyIdentifier, String identifier) {
        BookViewerWorker.getInstance().openBookLoadingAct(id, whetherAddColl, bookCompanyId, companyIdentifier, identifier);
    }

    @Override
    public void onBSBottomClick(View v, int position, ShelfItem item, int bottomType) {
        // bottomType 3 starts payment, 2 asks for login, 4 stops the download, and any other value
        // starts or resumes it.
        if (bottomType == 3) {
            alipay(item);
        } else if (bottomType == 2){
            mActivity.showLoginDialog();
        } else if (bottomType == 4){
            BookViewerWorker.getInstance().stopDownloadByItem(item);
        } else {
            /*-
             * 点击的底部类型为开始或者继续下载
             */
            BookViewerWorker.getInstance().downloadItem(item);
        }
    }

    /**
     * 选择对应的项目点击进入
     */
    @Override
    public void onRecordClick(Book book, int freeType) {
        // freeType 1 asks for login, 2 opens the pay screen as item type 1 at the discounted
        // price, and any other value opens the book.
        if (freeType == 1) {
            mActivity.showLoginDialog();
        } else if (freeType == 2) {
            double price = TextTool.calculateDiscountPrice(book);
            mActivity.showPayFragment(book.id, 1, book.name,
                    String.valueOf(price), book.companyIdentifier,
                    book.identifier, book.companyId, book.cover);
        } else {
            openBook(book.id, false, book.companyId, book.companyIdentifier, book.identifier);
        }
    }

    private void alipay(ShelfItem item) {
        // Without network, only the error toast is shown.
        if (RequestWorker.networkIsAvailable()) {
            String cover;
            // Type 1 is cast to Book for its cover and discounted price; any other type is cast to
            // Series and uses its thumb and current price unchanged.
            if (item.type == 1) {
                cover = ((Book) item.goods).cover;
            } else {
                cover = ((Series) item.goods).thumb;
            }

            double price;
            if (item.type == 1) {
                price = TextTool.calculateDiscountPrice(((Book) item.goods));
            } else {
                price = item.goods.curPrice;
            }

            mActivity.showPayFragment(
                    item.goods.id, item.type,
                    item.goods.name, String.valueOf(price),
                    item.goods.companyIdentifier, item.goods.identifier,
                    item.goods.companyId, cover);
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * 对书架中的每一本系列获得其对应的所有书籍ID
     */
    private void getSeriesBookIds() {
        // Runs on the shared executor, not the main thread; it reads a copy of the adapter's item
        // list taken here.
        final ArrayList<ShelfItem> items = new ArrayList<>(adapter.getItems());
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // For each series, the map keys its ID to its current bookIdStr and identifier;
                // BookshelfWorker gets both the map and the request body.
                HashMap<Integer, String[]> seriesInfoMap = new HashMap<>();
                JSONArray param = new JSONArray();
                try {
                    for (ShelfItem item : items) {
                        // Only series go into the request; with no series the array is empty, but
                        // it is still sent when the network is up.
                        if (item.type == 2) {
                            JSONObject paramItem = new JSONObject();
                            paramItem.put("seriesId", item.goods.id);
                            paramItem.put("seriesIdentifier", item.goods.identifier);
                            param.put(paramItem);
                            seriesInfoMap.put(item.goods.id, new String[]{((Series) item.goods).bookIdStr, item.goods.identifier});
                        }
                    }
                    // No network, a request error or a JSONException all lead to getBuyList, so
                    // the chain still reaches a shelf reload.
                    if (RequestWorker.networkIsAvailable()) {
                        // The success path is not handled in this callback; getBuyList is also
                        // called from handleWorkerSuccess and handleWorkerFail for flag 73.
                        BookshelfWorker.getBookIdBySeries(VOLLEY_TAG, new BookshelfWorker.OnResponseErrorListener() {
                            @Override
                            public void onError() {
                                getBuyList();
                            }
                        }, param.toString(), seriesInfoMap);
                    } else {
                        getBuyList();
                    }
                } catch (JSONException e) {
                    LogTool.error(e);
                    getBuyList();
                }
            }
        });
    }

    /**
     * 获得最新的买过的书籍ID、系列ID列表
     */
    private void getBuyList() {
        // Every path shown here ends in getShelfData(true); a request error also shows the network
        // toast first.
        if (RequestWorker.networkIsAvailable()) {
            BookshelfWorker.getBuyList(VOLLEY_TAG, new BookshelfWorker.OnResponseErrorListener() {
                @Override
                public void onError() {
                    mActivity.networkErrorToast();
                    getShelfData(true);
                }
            });
        } else {
            getShelfData(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The bitmap is not put in the Bundle; it is stored in the activity's data fragment, and
        // checkHeaderBg takes it from there after recreation.
        outState.putInt(KEY_LAST_RECORD, lastReadRecord);

        outState.putString("key_frag_volley_tag", VOLLEY_TAG);

        // A null mBlurBM, after a reset or a cache miss, saves nothing, so the restored header
        // keeps its default.
        if (mBlurBM != null) mActivity.getDataFragment().saveBookshelfBlurBitmap(mBlurBM);
    }

    /**
     * 购买成功后更新对应条目
     */
    private void buySuccess(int id, int type) {
        // Updates only the adapter entry with this ID and type; the shelf is not reloaded.
        adapter.buySuccess(id, type);
    }

    /**
     * Every action here is a local broadcast, and onReceive dispatches on the action string.
     */
    private void initReceiver() {
        mReceiver = new BookshelfReceiver();
        IntentFilter mFilter = new IntentFilter();

        //BookshelfWorker的广播
        mFilter.addAction("action_worker_bs_success");
        mFilter.addAction("action_worker_bs_fail");
        mFilter.addAction("action_bs_return_data");

        //-------------------------------------------下载动作----------------------------
        //用来开始下载
        mFilter.addAction("action_download_start");
        //用来停止下载
        mFilter.addAction("action_download_stop");
        //用来更新进度
        mFilter.addAction("action_download_update_progress");
        //用来下载完成
        mFilter.addAction("action_download_ok");
        //用来等待下载
        mFilter.addAction("action_download_wait");
        //下载失败
        mFilter.addAction("action_download_error");
        //----------------------------------------------------------------------------
        //登录成功
        mFilter.addAction("action_login_success");
        //登出
        mFilter.addAction("action_logout_success");
        //阅读器添加完收藏
        mFilter.addAction("action_add_coll_to_bs");
        //清除缓存完成
        mFilter.addAction("action_clear_cache_success");
        //书籍购买成功
        mFilter.addAction("action_book_pay_success");
        //系列购买成功
        mFilter.addAction("action_series_pay_success");
        //推荐页数据刷新
        mFilter.addAction("action_rec_refresh_data_to_bs");
        //-------------------------------------------------Pay---------------------------
        //内购成功
        mFilter.addAction("action_has_got_purchase");

        //---------------------------------------------WORKER-----------------------------
        //更新条目成功
        mFilter.addAction("update_item_success");
        //更新非本地条目成功
        mFilter.addAction("update_not_exist_item_success");
        //退出阅读器
        mFilter.addAction("quit_viewer");

        // Registered through BroadcastTool and removed the same way in onDestroy; the receiver
        // object must stay the same for removal to work.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void handleDownloadUpdateProgress(Intent intent) {
        // Intents without a book ID get -1 and are ignored; a missing progress value counts as 0.
        int bookId = intent.getIntExtra("key_download_id", -1);
        int progress = intent.getIntExtra("key_download_progress", 0);
        if (bookId != -1) {
            adapter.updateProgress(bookId, progress);
        }
    }

    private void handleDownloadStart(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadStart(bookId);
        }
    }

    private void handleDownloadStop(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadStop(bookId);
        }
    }

    private void handleDownloadFinish(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadFinish(bookId);
        }
    }

    private void handleDownloadWait(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadWait(bookId);
        }
    }

    private void handleLogin() {
        // Login and logout do the same thing: reset the header, empty the adapter, then request a
        // plain reload.
        setHeaderBgDef();

        adapter.clear();
        getShelfData(false);
    }

    private void handleLogout() {
        setHeaderBgDef();

        adapter.clear();
        getShelfData(false);
    }

    private void handleWorkerSuccess(Intent intent, int flag) {
        // Flag 73 moves on to getBuyList, flag 71 needs nothing on success, and flag 72 removes
        // the deleted item; any other flag does nothing.
        if (flag == 73) {
            getBuyList();
        } else if (flag == 71) {
        } else if (flag == 72) {
            mActivity.showToast(R.string.del_coll_success);

            int id = intent.getIntExtra("key_bookshelf_item_id", -1);
            int type = intent.getIntExtra("key_bookshelf_type", -1);
            // The ID and type must both be present, otherwise nothing is removed even though the
            // success toast has already been shown.
            if (id != -1 && type != -1) {
                ArrayList<ReadRecord> records = adapter.remove(id, type);
                // A non-null record list runs the header check again, so the header can switch to
                // a new first record.
                if (records != null) changeHeaderBg(records);
            }
        }
    }

    private void handleWorkerFail(int flag) {
        // On failure, 73 still moves on to getBuyList and 71 falls back to an updating shelf load,
        // so the chain still ends in a reload.
        if (flag == 73) {
            getBuyList();
        } else if (flag == 71) {
            getShelfData(true);
        } else if (flag == 72) {
            mActivity.showToast(R.string.del_coll_fail);
        }
    }

    private void handleReturnData(Intent intent) {
        // Unchecked casts of the serialized extras; getSerializableExtra gives null for any extra
        // that is absent.
        ArrayList<ShelfItem> shelfItems = (ArrayList<ShelfItem>) intent.getSerializableExtra("key_data_frag_data");
        ArrayList<ReadRecord> records = (ArrayList<ReadRecord>) intent.getSerializableExtra("key_data_frag_data_2");
        boolean updateFlag = intent.getBooleanExtra("key_bs_update_flag", false);
        // An update reply goes through UpdateShelfDataTask, which checks the header against the
        // adapter's records; a plain reply replaces the data and checks against the reply's own
        // records.
        if (updateFlag) {
            updateShelfData(shelfItems, records);
        } else {
            adapter.refreshShelfData(shelfItems, records);
            changeHeaderBg(records);
        }
        // Any reply, update or plain, turns long-click mode off in the adapter.
        adapter.setLongClickFlag(false, -1);
    }

    private void updateShelfData(ArrayList<ShelfItem> shelfItems, ArrayList<ReadRecord> records) {
        // The task runs on the app's shared executor and not the default serial AsyncTask queue.
        new UpdateShelfDataTask().executeOnExecutor(MyApplication.instance.executorService, shelfItems, records);
    }

    /**
     * 改变头部背景
     * @param records 阅读记录列表
     */
    private void changeHeaderBg(final ArrayList<ReadRecord> records) {
        // Posted 500 ms later on longClickHandler, so leaving the page or destroying the fragment
        // drops a pending header change.
        longClickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null or empty list falls back to the default header and resets the tracking
                // state.
                if (records == null || records.isEmpty()) {
                    setHeaderBgDef();
                } else {
                    ReadRecord readRecord = records.get(0);

                    // Example: with lastReadRecord 12 and the flag false, a first record for book
                    // 12 does nothing; book 15 sets lastReadRecord to 15 and starts a blur.
                    if (checkHeaderChangeFlag || lastReadRecord != readRecord.book.id) {
                        //需要刷新头部或者最后一次阅读记录改变
                        checkHeaderChangeFlag = false;
                        lastReadRecord = readRecord.book.id;
                        //模糊处理
                        new BlurBitmapTask().executeOnExecutor(MyApplication.instance.executorService, readRecord.book);
                    }
                }
            }
        }, 500);
    }

    /**
     * 重设头部背景
     */
    private void setHeaderBgDef() {
        // Setting -1 and the flag together makes the next record list blur again, even for the
        // same book.
        lastReadRecord = -1;
        checkHeaderChangeFlag = true;
        mBlurBM = null;
        // null is the value the adapter gets for the default header; BlurBitmapTask passes the
        // same value on a cache miss.
        adapter.changeHeaderBg(null);
    }

    /**
     * adapter.updateShelfData runs on the main thread in onPostExecute, where the list is redrawn
     * and the header re-checked.
     */
    class UpdateShelfDataTask extends AsyncTask<ArrayList, Void, Void> {

        long time;

        ArrayList<ShelfItem> list;
        ArrayList<ReadRecord> records;

        @Override
        protected Void doInBackground(ArrayList... params) {
            time = System.currentTimeMillis();
            // The lists are only stored here for onPostExecute; no work is done on them off the
            // main thread.
            list = params[0];
            records = params[1];
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread; the whole list is redrawn and the header is checked against
            // the adapter's records after the update, not the reply's.
            adapter.updateShelfData(list, records);
            adapter.notifyDataSetChanged();
            changeHeaderBg(adapter.getRecords());
        }
    }

    class BookshelfReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, this intent is not handled in this call.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            String action = intent.getAction();
            // Intents without key_worker_flag get -1, which matches none of the flags the worker
            // handlers test.
            int flag = intent.getIntExtra("key_worker_flag", -1);
            if (action == null) return;
            switch (action) {
                case "quit_viewer":
                    onQuitViewer();
                    break;
                case "action_worker_bs_success":
                    handleWorkerSuccess(intent, flag);
                    break;
                case "action_worker_bs_fail":
                    handleWorkerFail(flag);
                    break;
                case "action_bs_return_data":
                    handleReturnData(intent);
                    break;
                case "action_download_wait":
                    handleDownloadWait(intent);
                    break;
                case "action_download_start":
                    handleDownloadStart(intent);
                    break;
                case "action_download_stop":
                    handleDownloadStop(intent);
                    break;
                case "action_download_update_progress":
                    handleDownloadUpdateProgress(intent);
                    break;
                case "action_download_ok":
                    handleDownloadFinish(intent);
                    break;
                case "action_download_error":
                    // A download error resets the item the same way a stop does, then also shows
                    // the network toast.
                    handleDownloadStop(intent);
                    mActivity.networkErrorToast();
                    break;
                case "action_login_success":
                    handleLogin();
                    break;
                case "action_logout_success":
                    handleLogout();
                    break;
                case "action_has_got_purchase":
                    getShelfData(false);
                    break;
                case "action_rec_refresh_data_to_bs":
                    getShelfData(false);
                    break;
                case "action_add_coll_to_bs":
                    getShelfData(false);
                    break;
                case "update_item_success":
                case "update_not_exist_item_success":
                    getShelfData(false);
                    break;
                case "action_clear_cache_success":
                    // Clearing the cache reloads with the update flag, so the reply goes through
                    // UpdateShelfDataTask.
                    getShelfData(true);
                    break;
                case "action_book_pay_success":
                case "action_series_pay_success":
                    // Both payment results carry the item ID and type; if either is missing, the
                    // item is not updated.
                    int id = intent.getIntExtra("key_detail_item_id", -1);
                    int type = intent.getIntExtra("key_detail_item_type", -1);
                    if (id != -1 && type != -1) {
                        buySuccess(id, type);
                    }
                    break;
            }
        }
    }

    /**
     * Only blurs a cover already in the memory cache; it never loads the cover itself.
     */
    class BlurBitmapTask extends AsyncTask<Book, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Book... params) {
            Book book = params[0];
            if (book == null) return null;

            // The width argument is 2 on tablets and 1 on phones; the cover URL built from it is
            // hashed with MD5 to form the cache key, so a different URL finds no bitmap.
            final int needWidth = MyApplication.instance.isPad ? 2 : 1;
            String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier,
                    book.identifier, book.cover, needWidth);
            Bitmap bm = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));
            // On a cache miss mBlurBM is cleared and null is returned, so the header resets to
            // default and onSaveInstanceState saves nothing.
            if (bm == null) {
                mBlurBM = null;
                return null;
            }
            // mBlurBM is written on the executor thread and read on the main thread by
            // onSaveInstanceState.
            mBlurBM = ImageTool.doBlur(bm, 30, 4);
            return mBlurBM;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the adapter is only changed there; a null result shows
            // the default header.
            adapter.changeHeaderBg(result);
        }
    }
}
