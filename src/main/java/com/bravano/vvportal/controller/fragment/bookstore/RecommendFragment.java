/*
 * Shows the book-store recommendation channels in a pull-to-refresh RecyclerView and stacks
 * search, book-detail, "more" and series child fragments over it inside frag_container_rec. Server
 * requests run on the app executor, and RecommendWorker parses the responses. The list is filled
 * by a broadcast round trip: the fragment sends "action_get_rec_data", and on
 * "action_return_rec_data" its RecReceiver reads the channels from the activity's data fragment
 * and hands them to RecommendAdapter. fragStack holds the tags of open child fragments and is
 * saved in the instance state. pagePositionArray remembers which banner page each list row showed
 * and is kept in the data fragment across recreation.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.PTRBaseFragment;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.RecommendAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.RecommendWorker;

import java.util.ArrayList;

public class RecommendFragment extends PTRBaseFragment
        implements OnRecommendPageSelectedListener, RefreshLayout.OnRefreshListener
        , View.OnClickListener, OnBookItemClickListener, OnOpenBookDetailListener
        , OnOpenSearchListener, OnOpenMoreListener, OnFragReturnClickListener
        , OnGetBookDetailDataListener, BookSetChannelClickListener, BookSetChannelPageChangeListener {
    /**
     * Bundle key under which fragStack is saved and restored.
     */
    private static final String KEY_CHILD_FRAG_LIST = "child_frag_list";
    /**
     * Passed as the back-stack name to every FragmentWorker add call, so every entry it adds is
     * given a null name.
     */
    private static final String BACK_STACK = null;
    private ImageView btnSearch;
    private BookStoreActivity mActivity;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private LinearLayoutManager linearLayoutManager;
    private RecommendAdapter adapter;
    /**
     * Tag for this instance's network requests, so onDestroy cancels only requests this fragment
     * started.
     */
    private String volleyTag;
    /**
     * Maps an adapter row position to the banner page that row was showing. The adapter gets the
     * same instance, and onPageSelected writes into it.
     */
    private SparseIntArray pagePositionArray;
    private boolean screenIsLand;
    private boolean isSingle;
    private boolean isPackage;
    /**
     * Tags of child fragments in the order they were added; the last element is the topmost child.
     */
    public ArrayList<String> fragStack;
    private View rlTitle;
    private RecReceiver mReceiver;

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    @Override
    public void onDestroy() {
        // Pending requests tagged with volleyTag are cancelled here, before the view and adapter
        // are gone.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        if (adapter != null) adapter.releaseBigBannerData();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host is not a BookStoreActivity; nearly
        // every other method goes through mActivity.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for page-selected calls once the activity exists; onRecommendPageSelected then
        // refreshes this page.
        mActivity.setOnRecommendPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp suffix keeps tags apart when more than one instance exists over the app's
        // lifetime.
        volleyTag = "frag_recommend" + System.currentTimeMillis();
        if (savedInstanceState != null) {
            fragStack = savedInstanceState.getStringArrayList(KEY_CHILD_FRAG_LIST);
        }
        else {
            fragStack = new ArrayList<>();
        }
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment, not just its view.
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_CHILD_FRAG_LIST, fragStack);

        // The page-position map is handed to the activity's data fragment instead of the Bundle;
        // restoreData reads it back.
        mActivity.getDataFragment().savePagePositionArray(pagePositionArray);
    }

    private void restoreData(Bundle savedInstanceState) {
        pagePositionArray = mActivity.getDataFragment().getPagePositionArray();
        // On first creation the data fragment has no map yet, so an empty one is used.
        if (pagePositionArray == null) pagePositionArray = new SparseIntArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        // Must run before setViews, because the adapter is built with the pagePositionArray
        // reference set here.
        restoreData(savedInstanceState);

        // Both flags come from appType and are only passed on to the adapter.
        isSingle = MyApplication.instance.appInfo.appType == 1;
        isPackage = MyApplication.instance.appInfo.appType == 4;

        // Landscape counts only on a pad; on a phone screenIsLand stays false whatever the
        // orientation.
        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();

        getViews(view);
        setViews();

        // Asks for cached data with all flags false: no database read, no position reset, no
        // scroll. The answer comes back as "action_return_rec_data".
        getRecDataFromDataFragment(false, false, false);
        // Gets the restored tag list and this fragment as every listener, so child fragments can
        // be matched with fragStack again after recreation.
        FragmentWorker.checkFrag(savedInstanceState, getChildFragmentManager(), fragStack
                , this, this, this, this, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner gallery runs only between onStart and onStop.
        if (adapter != null) adapter.startGallery();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) adapter.stopGallery();
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_recommend);
        // The RecyclerView is the inner view of the pull-to-refresh wrapper, not a separate view
        // in the layout.
        rv = (RecyclerView) ptr.getRefreshView();
        btnSearch = (ImageView) view.findViewById(R.id.btn_rec_search);
        rlTitle = view.findViewById(R.id.rl_rec_title);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        adapter = new RecommendAdapter(mActivity, ptr, screenIsLand, isSingle, isPackage
                , pagePositionArray, this, this, this, this);
        rv.setAdapter(adapter);
        setListeners();
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
        btnSearch.setOnClickListener(this);

        rlTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true swallows every touch on the title bar, so it does not fall
                // through to the list beneath.
                return true;
            }
        });

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Remembers the last visible row so handleGetDataFromDataFrag can scroll back to
                // it after the data is replaced.
                if (linearLayoutManager != null)
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnSearch.setClickable(clickable);
    }

    @Override
    public void onRecommendPageSelected() {
        // A checked request is sent only if needSendRequest allows it. Meanwhile the database copy
        // is loaded at once so the page is not left empty.
        getRecDataFromServer(true);
        getRecDataFromDataFragment(true, false, false);
    }

    /**
     * whetherCheck false, as on pull-to-refresh, always sends; true lets needSendRequest
     * decide. With no network, failure is reported at once.
     */
    private void getRecDataFromServer(final boolean whetherCheck) {
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With whetherCheck false the check is skipped, so a pull-to-refresh
                        // always hits the server.
                        if (!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_REC_DATA)) {
                            RequestWorker.getPageData(volleyTag, 1, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // Parsing is left to RecommendWorker; this fragment learns the
                                    // outcome through the worker success and fail broadcasts.
                                    RecommendWorker.getInstance().parseRecData(response);
                                }

                                @Override
                                public void onError() {
                                    getDataFromServerFail();
                                }
                            });
                        }
                    }
                    catch (Exception e1) {
                        // Any exception thrown while checking or sending ends the refresh the same
                        // way as a network error.
                        getDataFromServerFail();
                        LogTool.error(e1);
                    }
                }
            });
        }
        else {
            // With no network the failure path runs at once, which also stops the pull-to-refresh
            // spinner.
            getDataFromServerFail();
        }
    }

    /**
     * The three flags travel as extras, and handleGetDataFromDataFrag reads the reply intent with
     * the same keys.
     */
    public void getRecDataFromDataFragment(boolean whetherGetDbData
            , boolean whetherClearPosition, boolean scroll) {
        Intent i = new Intent("action_get_rec_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_clear_pager_position_array"
                , whetherClearPosition);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    private void initReceiver() {
        mReceiver = new RecReceiver();
        IntentFilter mFilter = new IntentFilter();
        // The receiver handles three groups of actions: the data-fragment reply, worker results,
        // and login, logout, viewer and item-update events that require a reload.
        mFilter.addAction("action_return_rec_data");
        mFilter.addAction("action_worker_rec_success");
        mFilter.addAction("action_worker_rec_fail");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float y) {

    }

    @Override
    public void onRefresh() {
        // Set while a refresh is in progress and cleared in setPtrOver, whether the refresh
        // succeeded or failed.
        MyApplication.instance.recOrHomePageRefreshing = true;
        getRecDataFromServer(false);
    }

    private void getDataFromServerFail() {
        // Failure shows a toast and then ends the refresh exactly as a successful return would.
        mActivity.networkErrorToast();
        setPtrOver();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        MyApplication.instance.recOrHomePageRefreshing = false;
        // The null check covers calls that arrive before getViews has found the wrapper.
        if (ptr != null) ptr.refreshOver();
        // Every end of a refresh, success or failure, also asks the activity to reload its pop
        // data from the database.
        mActivity.refreshPopDataFromDb();
    }

    @Override
    public void onClick(View v) {
        // Clicks that UITool.quickClick reports as too fast are ignored.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_rec_search:
                    addSearchFragment(null);
                    break;
            }
        }
    }

    private void addSearchFragment(String word) {
        // The returned tag is pushed on fragStack, and paging is disabled while a child covers the
        // list. popRecFrag or popToRec enables it again.
        String tag = FragmentWorker.addSearchFrag(getChildFragmentManager(), word, BACK_STACK
                , R.id.frag_container_rec, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addBookDetailFragment(int bookId, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) {
        String tag = FragmentWorker.addBookDetailFragment(getChildFragmentManager(), bookId, bookCompanyId, bookCompanyIdentifier, bookIdentifier, BACK_STACK
                , R.id.frag_container_rec, this, this, this, this, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addMoreFragment(int id, String identifier, int type, String title) {
        String tag = FragmentWorker.addMoreFragment(getChildFragmentManager(), id, identifier, type, title, BACK_STACK
                , R.id.frag_container_rec, this, this, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addSeriesFrag(com.bravano.vvportal.entity.Series series) {
        String tag = FragmentWorker.addSeriesDetailFragment(getChildFragmentManager(), series.id, series.identifier, series.name, BACK_STACK
                , R.id.frag_container_rec, this, this, this, fragStack);
        addToStack(tag);
        mActivity.setPagerScroll(false);
    }

    private void addToStack(String tag) {
        // Duplicates are kept: opening the same item twice pushes two equal tags.
        fragStack.add(tag);
    }

    private void popStack() {
        int size = fragStack.size();
        // Popping an empty stack is a no-op, so fragStack and the back stack can be out of step
        // without an exception.
        if (size > 0) {
            fragStack.remove(size - 1);
        }
    }

    @Override
    public void onSliderItemClick(Book book) {
        // Slides whose book id is -1 open nothing.
        if (book.id != -1) {
            addBookDetailFragment(book.id, book.companyId
                    , book.companyIdentifier, book.identifier);
        }
    }

    @Override
    public void onOpenBookDetail(Book book) {
        // The soft keyboard is hidden first, since this call can come from the search child
        // fragment.
        UITool.hideInput(mActivity);
        addBookDetailFragment(book.id, book.companyId
                , book.companyIdentifier, book.identifier);
    }

    @Override
    public void onOpenSearch(String word) {
        addSearchFragment(word);
    }

    @Override
    public void onOpenMoreFragment(int id, String identifier, int type, String title) {
        addMoreFragment(id, identifier, type, title);
    }

    @Override
    public void onReturnClick() {
        popRecFrag();
    }

    @Override
    public void OnGetBookDetailData() {
        // After a detail screen fetches data, the list and pop data are reloaded from the
        // database.
        getRecDataFromDataFragment(true, false, false);
        mActivity.refreshPopDataFromDb();
    }

    @Override
    public void onClickToPay(int itemId, int type, String name, String price,
                             String companyIdentifier, String identifier, int companyId, String cover) {
        // Without a network the pay screen is not shown; only the error toast appears.
        if (RequestWorker.networkIsAvailable()) {
            mActivity.showPayFragment(itemId, type, name, price, companyIdentifier, identifier, companyId, cover);
        } else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public void onClickToLogin() {
        mActivity.showLoginDialog();
    }

    @Override
    public void onClickToUrl(String url) {
        mActivity.openUrl(url);
    }

    @Override
    public void onClickSeriesDetailNoUrl(com.bravano.vvportal.entity.Series series) {
        addSeriesFrag(series);
    }

    @Override
    public void onClickSeriesDetailWithUrl(com.bravano.vvportal.entity.Series series) {
        // A null series is ignored. Type 11 opens the series URL in the activity, and any other
        // type opens the series child fragment.
        if (series != null) {
            if (series.type == 11) {
                mActivity.openUrl(series.url);
            } else {
                addSeriesFrag(series);
            }
        }
    }

    @Override
    public void onClickBookDetail(Book book) {
        addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
    }

    @Override
    public void onPageSelected(int pagerPosition, int holderPosition) {
        // Example: if the banner in row 3 swipes to page 2, put(3, 2) stores that page for row 3.
        pagePositionArray.put(holderPosition, pagerPosition);
    }

    // true: no child fragment left to pop; false: one child fragment was popped
    public boolean popRecFrag() {
        boolean result = false;
        FragmentManager manager = getChildFragmentManager();
        int count = manager.getBackStackEntryCount();
        // An empty back stack means the list is already showing, so stale tags are cleared and
        // true tells the caller nothing was popped.
        if (count == 0) {
            result = true;
            fragStack.clear();
        }
        else {
            // With one entry left, popping it uncovers the list, so paging between store pages is
            // enabled again first.
            if (count == 1) {
                mActivity.setPagerScroll(true);
            }
            popStack();
            // Example: with count 2, the top tag is removed from fragStack and returnFrag gets
            // count 2 and the shortened list.
            FragmentWorker.returnFrag(manager, count, fragStack);
        }
        return result;
    }

    public void popToRec() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Unlike popRecFrag, this clears every child at once and re-enables paging without
        // checking the count.
        FragmentWorker.popToRecDisTop(childFragmentManager);
        fragStack.clear();
        mActivity.setPagerScroll(true);
    }

    class RecReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action is handled here only when sendLocalBroadcastDelay returns false; otherwise
            // it is skipped in this call.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                switch (action) {
                    case "action_return_rec_data":
                        handleGetDataFromDataFrag(intent);
                        break;
                    case "quit_viewer":
                        getRecDataFromDataFragment(true, false, false);
                        break;
                    case "update_item_success":
                    case "update_item_list_success":
                        getRecDataFromDataFragment(true, false, false);
                        break;
                    case "action_login_success":
                        handleLoginAndLogout();
                        break;
                    case "action_logout_success":
                        handleLoginAndLogout();
                        break;
                    case "action_worker_rec_success":
                        // After a successful server parse, the list reloads from the database with
                        // all banner positions reset, and a book-store refresh is broadcast.
                        getRecDataFromDataFragment(true, true, false);
                        BroadcastTool.sendBSRefresh();
                        break;
                    case "action_worker_rec_fail":
                        getDataFromServerFail();
                        break;
                }
            }
        }
    }

    /**
     * Builds the list from the data fragment and ends any running refresh before the adapter is
     * updated.
     */
    private void handleGetDataFromDataFrag(Intent intent) {
        boolean whetherClearPosition = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        ArrayList<Channel> channels = mActivity.getDataFragment().getRecData();
        setPtrOver();

        // If the adapter held no rows before this refresh, the scroll is skipped, since there is
        // no earlier position to return to.
        if (adapter.getRealCount() == 0) {
            whetherScrollRV = false;
        }
        adapter.refreshData(channels, whetherClearPosition);

        // resetRVLastPosition forces one scroll back even without the flag, and is cleared so it
        // applies only once.
        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }

    private void handleLoginAndLogout() {
        // Login and logout reload from the database, reset banner positions and scroll back to the
        // last row seen.
        getRecDataFromDataFragment(true, true, true);
    }
}
