/*
 * Shows book categories in a pull-to-refresh list for the book store activity, and exchanges data
 * with that activity through local broadcasts. When the view is built, the fragment broadcasts a
 * request for category data. The answer arrives as a return broadcast, and the list is then filled
 * from the activity's data fragment. A pull-down or a refresh broadcast starts a network fetch on
 * the app executor, and the parsed result comes back as worker success or fail broadcasts that
 * either reload the data or end the refresh indicator. The receiver lives from onCreate to
 * onDestroy, while the views exist only after onCreateView.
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
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.DiscoverCategoryAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;

import java.util.ArrayList;

/**
 * 书城分类
 */
public class DiscoverFragmentCategory extends VVPBaseFragment implements RefreshLayout.OnRefreshListener {

    /**
     * Set in onAttach; the cast there throws if the host activity is not a BookStoreActivity.
     */
    private BookStoreActivity mActivity;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it outlives each view built in
     * onCreateView.
     */
    private CategoryReceiver mReceiver;

    /**
     * Built from a prefix plus the creation time in milliseconds, so cancelAll in onDestroy drops
     * only requests sent with this instance's tag.
     */
    private String VOLLEY_TAG;

    //views
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private DiscoverCategoryAdapter adapter;
    private LinearLayoutManager linearLayoutManager;

    //data
    private int rvLastPosition;
    /**
     * Kept so that setViews can hand it to an adapter created after this listener was set.
     */
    private OnOpenMoreListener mOnOpenMoreListener;
    /**
     * Set from saved state. While true, every returned data set scrolls to rvLastPosition even
     * when the request did not ask to scroll.
     */
    private boolean resetRvLastPosition;

    public DiscoverFragmentCategory() {
        //should not do anything
    }

    public static DiscoverFragmentCategory newInstance() {
        return new DiscoverFragmentCategory();
    }

    /**
     * Can be called before or after the view exists: the listener is stored for setViews and is
     * also pushed to an adapter that already exists.
     */
    public void setOnOpenMoreListener(OnOpenMoreListener onOpenMoreListener) {
        this.mOnOpenMoreListener = onOpenMoreListener;
        if(adapter != null) {
            adapter.setClickListener(this.mOnOpenMoreListener);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VOLLEY_TAG = "frag_discover_cate" + System.currentTimeMillis();
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last visible row and marks that the restored list must scroll back to it;
        // restoreData reads both values back in onCreateView.
        outState.putInt("bundle_key_rv_position", rvLastPosition);
        outState.putBoolean("bundle_key_reset_rv_position", true);
    }

    private void restoreData(Bundle bundle) {
        if(bundle != null) {
            // The defaults give row 0 and no forced scroll when a key is absent.
            rvLastPosition = bundle.getInt("bundle_key_rv_position", 0);
            resetRvLastPosition = bundle.getBoolean("bundle_key_reset_rv_position", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_category, container, false);

        restoreData(savedInstanceState);

        getViews(view);

        setViews();

        setListeners();

        // Without saved state the position restarts at 0, which drops any value left from an
        // earlier view of this same instance.
        if(savedInstanceState == null) {
            rvLastPosition = 0;
        }
        // Asks for category data with both database loading and scrolling off;
        // handleDataFromFragment handles the reply.
        getDataFromFragment(false, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.discover_category_ptr);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // Starts with null data; rows arrive later through refreshData.
        adapter = new DiscoverCategoryAdapter(mActivity, null);
        adapter.setClickListener(mOnOpenMoreListener);

        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Tracks the last visible row on every scroll. For example, with rows 0 to 7 on
                // screen it stores 7, which onSaveInstanceState saves and a later return scrolls
                // back to.
                if(linearLayoutManager != null)
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
    }

    private void initReceiver() {
        mReceiver = new CategoryReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_return_category_data");
        mFilter.addAction("action_refresh_category_data");
        mFilter.addAction("action_worker_dis_index_success");
        mFilter.addAction("action_worker_dis_index_fail");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Only sends a request broadcast; the data comes back later as action_return_category_data.
     * Both flags travel as extras, and the scroll flag is read again from the returned intent.
     */
    public void getDataFromFragment(boolean whetherGetDbData, boolean scroll) {
        Intent intent = new Intent("action_get_category_data");
        intent.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        intent.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    @Override
    public void onPullDown(float percent) {

    }

//刷新
    @Override
    public void onRefresh() {
        // A manual pull passes false, so the API interval check is skipped and a request is always
        // attempted.
        getDataFromServer(VOLLEY_TAG, false);
    }

    /**
     * Reached from the network error callback, the executor task's exception path, the no-network
     * branch and the fail broadcast. It shows an error toast, then ends the indicator.
     */
    private void getServerDataFail() {
        mActivity.networkErrorToast();
        setPtrOver();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        // ptr is null before onCreateView, so a failure that arrives that early only shows the
        // toast.
        if(ptr != null)
            ptr.refreshOver();
    }

    /**
     * Runs on the app executor. Success does not end the refresh here; parseCategory's result
     * comes back as a worker broadcast. If whetherCheck is true and needSendRequest returns
     * false, nothing is sent and the indicator is not ended here.
     */
    private void getDataFromServer(final String tag, final boolean whetherCheck) {
        // Without network the fetch fails at once, which ends the refresh indicator.
        if(RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if( !whetherCheck ||RequestWorker.needSendRequest(Const.API_ID_GET_CATEGORY) ) {
                            RequestWorker.getCategory(tag, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // The result of the parse is announced by a worker broadcast,
                                    // and the receiver ends the refresh on that broadcast rather
                                    // than here.
                                    DiscoverWorker.parseCategory(response);
                                }

                                @Override
                                public void onError() {
                                    getServerDataFail();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception while checking or sending also ends the refresh, so the
                        // indicator does not stay open.
                        getServerDataFail();
                        LogTool.error(e);
                    }
                }});
        } else {
            getServerDataFail();
        }
    }

    class CategoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, this call does no further handling of the
            // intent.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();

                // Defaults to -1 when no flag is present, so such worker broadcasts are ignored;
                // only flag 30 is acted on here.
                int flag = intent.getIntExtra("key_worker_flag", -1);

                if (action.equals("action_worker_dis_index_success")) {
                    if (flag == 30) {
                        getServerDataSuccess();
                    }
                } else if (action.equals("action_worker_dis_index_fail")) {
                    if (flag == 30) {
                        getServerDataFail();
                    }
                } else if (action.equals("action_return_category_data")) {
                    handleDataFromFragment(intent);
                } else if (action.equals("action_refresh_category_data")) {
                    // A refresh broadcast fetches just as a manual pull does, with no interval
                    // check.
                    getDataFromServer(VOLLEY_TAG, false);
                } else if (action.equals("action_login_success")) {
                    handleLoginAndLogout();
                } else if (action.equals("action_logout_success")) {
                    handleLoginAndLogout();
                }
            }
        }
    }

    private void handleDataFromFragment(Intent intent) {
        // The list comes from the activity's data fragment, not from the intent; the intent
        // supplies only the scroll flag.
        ArrayList<Category> categories = mActivity.getDataFragment().getCategoryData();

        adapter.refreshData(categories);

        boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        // Scrolls when asked or after a state restore. For example, a saved row 12 is brought back
        // into view when data returns after recreation.
        if(scroll || resetRvLastPosition)
            rv.scrollToPosition(rvLastPosition);
    }

    private void getServerDataSuccess() {
        // Fresh server data resets the position to 0, so the scroll request that follows brings
        // the list to the top.
        rvLastPosition = 0;
        getDataFromFragment(true, true);
        setPtrOver();
    }

    private void handleLoginAndLogout() {
        // Reloads with database data included and scrolls to the kept position.
        getDataFromFragment(true, true);
    }
}
