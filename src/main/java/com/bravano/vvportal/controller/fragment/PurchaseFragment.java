/*
 * Shows the signed-in member's purchased books and series in a pull-to-refresh grid, and keeps the
 * grid in step with downloads and other screens through local broadcasts. The grid is never filled
 * straight from the network response. The fragment broadcasts "action_per_get_purchase" and fills
 * the adapter when the "action_per_return_purchase" reply arrives. getBuyList separately asks the
 * server on a background executor and hands the response to PersonalWorker for parsing. A Handler
 * passed to the adapter turns what-0 messages into single-row redraws, and the receiver registered
 * in onCreate stays live until onDestroy.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

/**
 * The fragment is its own listener for the pull-to-refresh view, the row clicks, the empty-list
 * holder's height query and root touches, which is why the adapter is built with this fragment
 * passed twice.
 */
public class PurchaseFragment extends PTRBaseFragment implements RefreshLayout.OnRefreshListener, PurchaseHolder.PurchaseClickListener, NoPurchaseHolder.NoPurchaseHeightListener, View.OnTouchListener {
    /**
     * True only on a pad that is in landscape when onCreate runs; it is set once there and passed
     * to the adapter.
     */
    private boolean screenIsLand;

    private VVPShelfBaseActivity mActivity;
    /**
     * The tag is made per instance by appending the creation time in milliseconds, so onDestroy
     * can cancel the requests made with it.
     */
    private String VOLLEY_TAG;
    private View view;

    private PullRefreshRecyclerView ptr;

    private BuyListReceiver mReceiver;

    /**
     * The flag is kept in the arguments so it survives recreation; onCreate copies it into
     * whetherForceGetData, which makes the first networked getBuyList call skip the send-time
     * check.
     */
    public static PurchaseFragment newInstance(boolean whetherForceGetData) {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putBoolean("forceGetData", whetherForceGetData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPShelfBaseActivity or this cast throws; the network-error toasts
        // and series dialogs go through it.
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Drops pending requests carrying this instance's tag and stops receiving broadcasts; the
        // receiver belongs to the fragment's lifetime, not the view's.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // Clears queued progress messages so none calls notifyItemChanged after destruction.
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Re-requests the purchase data after the book viewer closes, without scrolling the list.
     */
    private void onQuitViewer() {
        getPurchaseDataFromDataFragment(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_purchase" + System.currentTimeMillis();
        screenIsLand = MyApplication.instance.isPad && (DeviceInfoTool.screenIsLand());
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments the flag stays false.
            whetherForceGetData = arguments.getBoolean("forceGetData", false);
        }
        // Registering here rather than in onCreateView keeps one receiver across view recreation
        // until onDestroy.
        initReceiver();
        // Created in onCreate, so it handles messages on the main thread's looper; the adapter
        // null check covers messages handled before setViews builds it.
        progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (adapter != null) {
                    switch (msg.what) {
                        // msg.obj carries the adapter position whose progress changed
                        case 0:
                            int position = (int) msg.obj;
                            adapter.notifyItemChanged(position);
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Consumed once, cleared by the first getBuyList call that finds the network available.
     */
    private boolean whetherForceGetData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_purchase, container, false);
        view.setOnTouchListener(this);
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        // Asks for the existing purchase data first. Then getBuyList(true, false) fetches quietly:
        // with the time check unless forced, and without a toast on failure.
        getPurchaseDataFromDataFragment(false);
        getBuyList(true, false);
        return view;
    }

    private void restoreData(Bundle savedInstanceState) {
    }

    /**
     * 拉取购买图书列表
     * @param whetherCheckTime 是否检查时间
     */
    private void getBuyList(boolean whetherCheckTime, boolean toast) {
        // Without a network the refresh indicator is ended at once.
        if (RequestWorker.networkIsAvailable()) {
            int userId = MyApplication.instance.member.id;
            // Example: after newInstance(true), the first getBuyList(true, false) gives !true &&
            // true = false, so the request goes out unconditionally and the flag is cleared. A
            // later getBuyList(true, ...) gives true and defers to needSendRequest, while
            // onRefresh's false never checks.
            boolean whetherCheck = !whetherForceGetData && whetherCheckTime;
            whetherForceGetData = false;
            // userId and whetherCheck are read here on the main thread and captured by the
            // runnable.
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With the check on, no request goes out unless needSendRequest agrees.
                        // In that case nothing here ends the pull-to-refresh indicator.
                        if(!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_BUY_LIST)) {
                            RequestWorker.getBuyList(VOLLEY_TAG, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // The response is only passed to PersonalWorker.parseBuyList
                                    // with 82 and the captured user id; this callback does not
                                    // touch the view.
                                    PersonalWorker.parseBuyList(82, userId, response);
                                }

                                @Override
                                public void onError() {
                                    getBuyListFail(toast);
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        // An exception always toasts, whatever the caller's toast flag, besides
                        // ending the indicator.
                        getBuyListFail(true);
                        LogTool.error(e);
                    }
                }
            });
        }
        else {
            getBuyListFail(toast);
        }
    }

    private void getBuyListFail(boolean toast) {
        // Shared failure path: ends the pull-to-refresh animation if views exist, and toasts only
        // when the caller asked, as a user pull does and the startup fetch does not.
        setPtrOver();
        if (toast) {
            mActivity.networkErrorToast();
        }
    }

    private void getPurchaseDataFromDataFragment(boolean whetherScrollRV) {
        // handleGetDataFromDataFrag reads the same "bundle_key_whether_scroll_rv" key from the
        // "action_per_return_purchase" reply.
        Intent intent = new Intent("action_per_get_purchase");
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    /**
     * Grid column count: 2 on a landscape pad, otherwise 1.
     */
    private int itemCount;

    private PurchaseAdapter adapter;

    private GridLayoutManager gridLayoutManager;

    /**
     * 初始化购买列表
     */
    private void setViews() {
        itemCount = 1;
        if (MyApplication.instance.isPad) {
            itemCount = (DeviceInfoTool.screenIsLand()) ? 2 : 1;
        }

        adapter = new PurchaseAdapter(mActivity, screenIsLand, progressHandler, this, this);
        gridLayoutManager = new GridLayoutManager(mActivity, itemCount);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: with itemCount 2, a type-0 item returns 2 and fills its row, while any
                // other type returns 1, so two such items sit side by side.
                int swich = adapter.getItemViewType(position);
                // view type 0 spans the whole row
                switch (swich) {
                    case 0:
                        return itemCount;
                }

                return 1;
            }
        });

        rv.setLayoutManager(gridLayoutManager);
        rv.setAdapter(adapter);
        ptr.setOnRefreshListener(this);
        // Records the last visible position on each scroll so handleGetDataFromDataFrag can scroll
        // back to it after the adapter is refilled.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (gridLayoutManager != null) {
                    rvLastPosition = gridLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
    }

    private RecyclerView rv;

    private Handler progressHandler;

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_purchase);
        // rv is the inner view of the pull-to-refresh layout, so ptr must be found first; setViews
        // needs both.
        rv = (RecyclerView) ptr.getRefreshView();
    }

    @Override
    public void onPullDown(float dragYDistance) {

    }

    @Override
    public void onRefresh() {
        // A user pull always skips the time check and toasts on failure.
        getBuyList(false, true);
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        // ptr is null until onCreateView, so an early failure only toasts or does nothing.
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    @Override
    public void onCoverClick(View v, Purchase purchase, int position) {
        // Type 1 opens the single book. Any other type is treated as a series: it opens in the
        // series detail when the host is BookStoreActivity, otherwise in a dialog, with 2 passed
        // either way.
        if (purchase.type == 1) {
            BookViewerWorker.getInstance().openBookLoadingAct(purchase.id, true, purchase.companyId, purchase.companyIdentifier, purchase.identifier);
        }
        else {
            if(mActivity instanceof BookStoreActivity) {
                ((BookStoreActivity) mActivity).freeClickInSeriesDetail(purchase.id, 2, purchase.identifier, purchase.companyId, purchase.companyIdentifier);
            }
            else {
                mActivity.openSeriesDialog(purchase.id, 2);
            }
        }
    }

    @Override
    public void onDownloadClick(View v, Purchase purchase, int position) {
        if (RequestWorker.networkIsAvailable()) {
            // dStatus is set to 1 before the row is redrawn, and the item is also recorded for the
            // member through DatabaseWorker.addCollAsync.
            purchase.dStatus = 1;
            BookViewerWorker.getInstance().downloadByIdAndType(purchase.id, purchase.type);

            DatabaseWorker.addCollAsync(MyApplication.instance.member.id, purchase.id,
                    purchase.type, purchase.companyId, purchase.companyIdentifier,
                    purchase.identifier);

            if (adapter != null) adapter.notifyItemChanged(position);
        }
        else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public int getNoPurchaseHeight() {
        // Root view height, 0 before the first layout pass; the empty-list holder reads it through
        // NoPurchaseHeightListener.
        return view.getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true marks every touch on the root view as handled.
        return true;
    }

    private void initReceiver() {
        // Twelve actions: the two buy-list results, the purchase-data reply, a payment result,
        // four download states, and four triggers that re-request data.
        mReceiver = new BuyListReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_personal_buy_list_success");
        mFilter.addAction("action_worker_personal_buy_list_fail");
        mFilter.addAction("action_per_return_purchase");
        mFilter.addAction("action_alipay_success_to_purchase");
        mFilter.addAction("action_download_start");
        mFilter.addAction("action_download_stop");
        mFilter.addAction("action_download_error");
        mFilter.addAction("action_download_ok");
        mFilter.addAction("action_has_got_purchase");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }



    class BuyListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // When sendLocalBroadcastDelay returns true, the intent is not handled on this pass.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;

            String action = intent.getAction();
            // Only the download actions use this id; for the others it stays at -1 and is ignored.
            int downloadId = intent.getIntExtra("key_download_id", -1);

            // Actions are mapped to internal codes first; an action not listed keeps -1 and
            // matches no case below.
            int type = -1;
            switch (action) {
                case "action_worker_personal_buy_list_success":
                    type = 5;
                    break;
                case "action_worker_personal_buy_list_fail":
                    type = 6;
                    break;
                case "action_per_return_purchase":
                    type = 3;
                    break;
                case "action_alipay_success_to_purchase":
                    type = 7;
                    break;
                case "action_download_start":
                    type = 8;
                    break;
                case "action_download_stop":
                    type = 10;
                    break;
                case "action_download_error":
                    type = 11;
                    break;
                case "action_download_ok":
                    type = 9;
                    break;
                case "action_has_got_purchase":
                    type = 4;
                    break;
                case "quit_viewer":
                    type = 0;
                    break;
                case "update_item_success":
                    type = 1;
                    break;
                case "update_item_list_success":
                    type = 2;
                    break;
            }
            switch (type) {
                case 0:
                    onQuitViewer();
                    break;
                case 1:
                case 2:
                    getPurchaseDataFromDataFragment(false);
                    break;
                case 3:
                    handleGetDataFromDataFrag(intent);
                    break;
                case 4:
                    getPurchaseDataFromDataFragment(false);
                    break;
                // Buy-list success does nothing here; re-requesting happens on
                // "action_has_got_purchase", code 4.
                case 5:
                    break;
                case 6:
                    getBuyListFail(true);
                    break;
                case 7:
                    getPurchaseDataFromDataFragment(false);
                    break;
                case 8:
                    // Download start, finish, and stop or error are forwarded to the adapter by
                    // download id; stop and error are handled alike.
                    adapter.bookDownloadStart(downloadId);
                    break;
                case 9:
                    adapter.bookDownloadOK(downloadId);
                    break;
                case 10:
                case 11:
                    adapter.bookDownloadStop(downloadId);
                    break;
            }
        }
    }

    private  void handleGetDataFromDataFrag(Intent intent) {
        // Any data reply ends the refresh indicator before the list is replaced.
        setPtrOver();
        // Unchecked casts: the extras must be the serialized lists, and a missing extra passes
        // null to refreshData.
        ArrayList<Purchase> purchase = (ArrayList<Purchase>) intent.getSerializableExtra("key_data_frag_data");
        ArrayList<Goods> seriesGoodsList = (ArrayList<Goods>) intent.getSerializableExtra("key_data_frag_data_2");
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        adapter.refreshData(purchase, seriesGoodsList);
        // Scrolls back to the last visible row when the request asked for it or
        // resetRVLastPosition is set, clearing that flag so it applies once.
        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }
}
