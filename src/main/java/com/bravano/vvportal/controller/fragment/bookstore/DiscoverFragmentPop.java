/*
 * Shows the ranking channels in a pull-to-refresh list for the book store activity, and talks to
 * that activity through local broadcasts. When the view is built, the fragment asks for ranking
 * data by broadcast and fills the list from the activity's data fragment once the return broadcast
 * arrives. A pull-down fetches page data on the app executor. A rank worker success then triggers
 * a reload plus sendBSRefresh, while a failure ends the indicator and shows a toast. Every data
 * return ends the indicator, and the first end after a pull also calls the activity's
 * refreshRecDataFromDb. Login, logout, item updates and leaving the reader each trigger a reload.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.PTRBaseFragment;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.DiscoverPopAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;

import java.util.ArrayList;

/**
 * 书城排行榜
 */
public class DiscoverFragmentPop extends PTRBaseFragment implements RefreshLayout.OnRefreshListener {

    /**
     * Set in onAttach; the cast throws if the host is not a BookStoreActivity.
     */
    private BookStoreActivity mActivity;

    private PopReceiver mReceiver;

    /**
     * Built from a prefix plus the creation time, so cancelAll in onDestroy drops only requests
     * sent with this instance's tag.
     */
    private String VOLLEY_TAG;

    //views
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private DiscoverPopAdapter adapter;
    private LinearLayoutManager linearLayoutManager;

    //data
    private boolean refreshFlag;
    /**
     * Both listeners are kept so that setViews can pass them to an adapter built later.
     */
    private OnBookItemClickListener mOnBookItemClickListener;
    private OnOpenMoreListener mOnOpenMoreListener;

    public DiscoverFragmentPop() {
        //should not do anything
    }

    public static DiscoverFragmentPop newInstance() {
        return new DiscoverFragmentPop();
    }

    /**
     * Works before or after the view exists: the listeners are stored and are also applied at once
     * to an adapter that already exists.
     */
    public void setClickListener(OnBookItemClickListener onBookItemClickListener, OnOpenMoreListener onOpenMoreListener) {
        this.mOnBookItemClickListener = onBookItemClickListener;
        this.mOnOpenMoreListener = onOpenMoreListener;
        if(adapter != null) {
            adapter.setClickListener(this.mOnBookItemClickListener, this.mOnOpenMoreListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing of its own, so no list position is written to the bundle here.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_discover_pop" + System.currentTimeMillis();
        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_pop, container, false);

        // restoreData is empty, so saved state changes no field in this class.
        restoreData(savedInstanceState);

        getViews(view);

        setViews();

        setListeners();

        // Requests data with both database loading and scrolling off; the answer arrives as
        // action_return_pop_data.
        getDataFromDataFragment(false, false);

        return view;
    }

    private void restoreData(Bundle savedInstanceState) {
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_discover_pop);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // Starts with null data; refreshData fills it later.
        adapter = new DiscoverPopAdapter(mActivity, null);
        adapter.setClickListener(mOnBookItemClickListener, mOnOpenMoreListener);
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records the last visible row on every scroll; handlePopDataFromDataFrag scrolls
                // back to this row.
                if(linearLayoutManager != null)
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
    }

    /**
     * Only broadcasts the request and returns; the flags travel as extras, and the scroll flag is
     * read again from the returned intent.
     */
    public void getDataFromDataFragment(boolean whetherGetDbData, boolean scroll) {
        Intent intent = new Intent("action_get_pop_data");
        intent.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        intent.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private void initReceiver() {
        mReceiver = new PopReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_return_pop_data");
        mFilter.addAction("action_worker_dis_rank_success");
        mFilter.addAction("action_worker_dis_rank_fail");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        mFilter.addAction("update_item_success");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_list_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float percent) {

    }

    @Override
    public void onRefresh() {
        // Marks a user pull, so the next setPtrOver also calls refreshRecDataFromDb.
        refreshFlag = true;
        // False skips the API interval check, so a pull always tries a request when the network is
        // up.
        getRankData(VOLLEY_TAG, false);
    }

    /**
     * Ends the indicator first, then shows the network error toast.
     */
    private void getServerDataFail() {
        setPtrOver();
        mActivity.networkErrorToast();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        if(ptr != null)
            ptr.refreshOver();
        // The flag is cleared after one use, so only the first end that follows a pull triggers
        // the database refresh. Ends caused by later reloads do not.
        if(refreshFlag) {
            mActivity.refreshRecDataFromDb();
            refreshFlag = false;
        }
    }

    /**
     * With checkApiInterval true, needSendRequest may skip the request. The indicator is then
     * not ended here.
     */
    public void getRankData(final String tag, final boolean checkApiInterval) {
        // Without network the fetch fails at once, which ends the indicator.
        if(RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(!checkApiInterval || RequestWorker.needSendRequest(Const.API_ID_GET_RANK_LIST)) {
                            // The parsed result is announced by rank worker broadcasts. On success
                            // the receiver asks for the data again, and the indicator ends when
                            // that data returns.
                            RequestWorker.getPageData(tag, 2, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    DiscoverWorker.parseRankData(response);
                                }

                                @Override
                                public void onError() {
                                    getServerDataFail();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception while checking or sending also ends the refresh and is
                        // logged.
                        getServerDataFail();
                        LogTool.error(e);
                    }
                }
            });
        } else {
            getServerDataFail();
        }
    }

    class PopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, this call does no further handling of the
            // intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                // Defaults to -1 when absent, so worker broadcasts act only when the flag is 31.
                int flag = intent.getIntExtra("key_worker_flag", -1);

                switch (action) {
                    case "action_worker_dis_rank_success":
                        if (flag == 31) {
                            // Reloads with database data and no scroll, then calls sendBSRefresh.
                            getDataFromDataFragment(true, false);
                            BroadcastTool.sendBSRefresh();
                        }
                        break;
                    case "action_worker_dis_rank_fail":
                        if (flag == 31) {
                            getServerDataFail();
                        }
                        break;
                    case "action_return_pop_data":
                        // Every data return ends the indicator, which is how a successful pull
                        // finishes.
                        setPtrOver();
                        handlePopDataFromDataFrag(intent);
                        break;
                    case "action_login_success":
                        handleLoginAndLogout();
                        break;
                    case "action_logout_success":
                        handleLoginAndLogout();
                        break;
                    // These three actions fall through to one shared reload, with database data
                    // and no scroll.
                    case "update_item_success":
                    case "update_item_list_success":
                    //退出阅读器
                    case "quit_viewer":
                        getDataFromDataFragment(true, false);
                        break;
                }
            }
        }
    }

    public void handlePopDataFromDataFrag(Intent intent) {
        // Reads the list from the activity's data fragment; the intent carries only the scroll
        // flag.
        ArrayList<Channel> channels = mActivity.getDataFragment().getPopData();
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        adapter.refreshData(channels);
        // resetRVLastPosition is cleared after one use, so only the first return after it is set
        // scrolls without being asked. For example, a kept row 9 is scrolled to once.
        if(whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }

    /**
     * Reloads with database data and asks the list to scroll to rvLastPosition.
     */
    private void handleLoginAndLogout() {
        //获取本地数据
        getDataFromDataFragment(true, true);
    }
}
