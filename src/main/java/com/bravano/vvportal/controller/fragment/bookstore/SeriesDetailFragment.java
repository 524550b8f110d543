/*
 * Shows one series in a grid whose first item is a header spanning the whole row, and handles
 * retry, collecting and paying for it. The detail is requested through DetailWorker under a
 * per-instance tag. Replies arrive as local broadcasts whose success or fail action names end in
 * that tag, and the "key_worker_flag" extra separates a detail load (21) from an add-to-collection
 * request (22). Other broadcasts about login, collection changes, payment and closing the viewer
 * either patch the held SeriesDetail and redraw it or fetch it again. onSaveInstanceState stores
 * the detail and the tag, so a recreated fragment redraws without fetching and keeps listening on
 * the same actions.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.recyclerview.adapter.store.SeriesDetailAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.SeriesDetailHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

public class SeriesDetailFragment extends VVPBaseFragment implements SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener, View.OnClickListener {
    /**
     * The bundle key under which the loaded SeriesDetail is saved and restored.
     */
    private static final String KEY_DETAIL_OBJ = "key_detail_obj";

    // 跟activity通信的监听器
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;

    // volley
    private String volleyTag;

    // broadcast
    private DetailReceiver mReceiver;

    // view
    private RecyclerView rv;
    private View rlCry;
    private TextView tvTitle;
    private ImageView btnReturn;
    private ImageView btnSearch;
    /**
     * The grid's span count. The span lookup reads it too, so a header fills the row whatever the
     * column count is.
     */
    private int itemCount;

    // activity
    private BookStoreActivity mActivity;

    // data
    private SeriesDetail seriesDetail;
    private String seriesIdentifier;
    private String title;
    private int seriesId;

    // adapter
    private SeriesDetailAdapter adapter;

    // add btn 可能快速被双击，禁止点击
    private View btnAdd;

    //viewer return后，在专辑页面，刷新数据。
    private boolean quitViewerRefreshData;

    /**
     * 构造器
     *
     * @return SeriesDetailFragment实例
     */
    public static SeriesDetailFragment newInstance(int id, String identifier, String title, long tag) {
        // The id, identifier, title and tag are stored in the arguments, and onCreate reads them
        // back under the same keys.
        SeriesDetailFragment frag = new SeriesDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("identifier", identifier);
        args.putString("title", title);
        args.putLong("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * 给Fragment设置监听器
     *
     * @param onOpenBookDetailListener 打开书籍详情监听器
     * @param onOnOpenSearchListener   打开搜索页面监听器
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener, OnOpenSearchListener onOnOpenSearchListener, OnFragReturnClickListener onFragReturnClickListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        mOnOpenSearchListener = onOnOpenSearchListener;
        mOnFragReturnClickListener = onFragReturnClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // volley cancel all
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);

        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // Drops the reference to the header's add button, which is kept only to re-enable it after
        // a failed add.
        btnAdd = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        long tag;
        if (args != null) {
            seriesId = args.getInt("id");
            seriesIdentifier = args.getString("identifier");
            title = args.getString("title");
            tag = args.getLong("tag");
        } else {
            // Without arguments the id is -1, and onCreateView then skips both loading and
            // redrawing, leaving only the title bar and an empty grid.
            seriesId = -1;
            seriesIdentifier = "";
            title = "";
            tag = System.currentTimeMillis();
        }

        // The first creation builds the tag from the argument tag. A recreated fragment takes the
        // saved tag, so its broadcast actions keep the same suffix.
        if (savedInstanceState == null)
            volleyTag = "frag_book_detail" + tag;
        else
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        // Must come after volleyTag is set, because the filter's tagged action names are built
        // from it.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_detail, container, false);

        // Restoring before setViewsData below lets a recreated fragment draw the saved detail
        // without a request.
        restoreData(savedInstanceState);

        getViews(view);

        setViews();

        setListeners();

        if (seriesId != -1) {
            // A fresh fragment fetches from the server. A recreated one redraws the saved detail,
            // or shows the retry view if none was saved, because setViewsData treats null as a
            // failure.
            if (savedInstanceState == null)
                getSeriesDetailFromServer();
            else {
                setViewsData();
            }
        }
        return view;
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_series_detail);
        rlCry = view.findViewById(R.id.rl_book_detail_cry);

        tvTitle = (TextView) view.findViewById(R.id.tv_titlebar_series_detail_title);
        btnSearch = (ImageView) view.findViewById(R.id.btn_search_series_detail_title);
        btnReturn = (ImageView) view.findViewById(R.id.btn_return_series_detail_title);
    }

    private void setViews() {
        setTitleBar();

        // Phones use one column. A pad uses 3 columns in landscape and 2 in portrait.
        itemCount = 1;

        boolean screenIsLand = DeviceInfoTool.screenIsLand();

        if (MyApplication.instance.isPad)
            itemCount = screenIsLand ? 3 : 2;

        GridLayoutManager manager = new GridLayoutManager(mActivity, itemCount);

        // Items of view type 0 take the full span and all others take 1. On a landscape pad, for
        // example, the header takes 3 of 3 spans and the books fill rows of three.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                // 头部占满一行
                return type == 0 ? itemCount : 1;
            }
        });


        // The span lookup reads the adapter field only at layout time, so creating the adapter
        // after the lookup is in order. It starts with no data until setViewsData refreshes it.
        adapter = new SeriesDetailAdapter(screenIsLand, mActivity, null, mOnOpenBookDetailListener, this);

        rv.setHasFixedSize(true);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        rlCry.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        setBtnClickable(true);
    }

    /**
     * Toggles only the search button and the retry view; the return button is left as it is.
     */
    private void setBtnClickable(boolean clickable) {
        btnSearch.setClickable(clickable);
        rlCry.setClickable(clickable);
    }

    private void setTitleBar() {
        // A title that is empty or is the literal text "null" is shown as blank.
        if (!TextUtils.isEmpty(title) && !title.equals("null"))
            tvTitle.setText(title);
        else
            tvTitle.setText("");
        UITool.setReturnImage(btnReturn);
    }

    private void setViewsData() {
        // A missing detail means nothing loaded, so the retry view is shown. Otherwise the retry
        // view is hidden and the adapter gets the detail.
        if (seriesDetail == null) {
            networkNotOk();
        } else {
            rlCry.setVisibility(View.GONE);
            adapter.refreshData(seriesDetail);
        }
    }

    private void getSeriesDetailFromServer() {
        if (RequestWorker.networkIsAvailable()) {
            // The member id is read when the request starts and passed to the parser. A login
            // change during the request does not alter the id used for parsing.
            final int userId = MyApplication.instance.member.id;
            DetailWorker.getSeriesInfo(false, seriesId, seriesIdentifier, volleyTag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // Flag 21 returns in "key_worker_flag", which routes the result to
                    // handleParseDetail or networkNotOk.
                    DetailWorker.parseSeriesInfoInDetailFrag(volleyTag, 21, response, userId);
                }

                @Override
                public void onError() {
                    networkNotOk();
                }
            });
        } else {
            networkNotOk();
        }
    }

    private void networkNotOk() {
        rlCry.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

        // Taps that UITool.quickClick reports as too fast are dropped.
        if (UITool.quickClick())
            return;

        switch (v.getId()) {
            case R.id.btn_return_series_detail_title:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.btn_search_series_detail_title:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
            case R.id.rl_book_detail_cry:
                // Retry hides the retry view at once and shows a loading toast. If the fetch
                // fails, networkNotOk shows the view again. When offline, the view stays and only
                // a toast appears.
                if (RequestWorker.networkIsAvailable()) {
                    mActivity.showToast(R.string.loading_more);
                    rlCry.setVisibility(View.GONE);
                    getSeriesDetailFromServer();
                } else {
                    mActivity.networkErrorToast();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The detail may be null if it never loaded. The tag is saved alongside it so onCreate can
        // reuse it.
        outState.putSerializable(KEY_DETAIL_OBJ, seriesDetail);
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            seriesDetail = (SeriesDetail)savedInstanceState.getSerializable(KEY_DETAIL_OBJ);
        }
    }

    @Override
    public void onAddColClick(View v) {
        // The button is disabled against double taps and kept so a failed add (flag 22 fail) can
        // make it clickable again. seriesDetail must already be loaded, because its series fields
        // are read here.
        btnAdd = v;
        v.setClickable(false);
        DetailWorker.addCollection(volleyTag, 22
                , MyApplication.instance.member.id
                , seriesId
                , 2
                , seriesDetail.series.companyId, seriesDetail.series.companyIdentifier, seriesDetail.series.identifier);
    }

    @Override
    public void onFreeClick(View v, SeriesDetail s, int freeType) {
        // freeType 2 goes to the in-app payment fragment. Any other value hands the series id,
        // payment state and identifiers to the activity.
        if (freeType == 2) {
            alipay();
        } else {
            mActivity.freeClickInSeriesDetail(seriesDetail.series.id, seriesDetail.series.payed, seriesDetail.series.identifier, seriesDetail.series.companyId, seriesDetail.series.companyIdentifier);
        }
    }

    /**
     * 初始化Receiver
     */
    private void initReceiver() {
        mReceiver = new DetailReceiver();

        IntentFilter mFilter = new IntentFilter();
        // The worker success and fail actions carry this instance's tag. The other actions are
        // shared names and are checked against the series id in the receiver where needed.
        mFilter.addAction("action_worker_detail_success" + volleyTag);
        mFilter.addAction("action_worker_detail_fail" + volleyTag);
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        mFilter.addAction("action_series_detail_del_coll_success");
        mFilter.addAction("action_series_detail_add_coll_success");
        mFilter.addAction("action_pay_frag_get_series_success");
        mFilter.addAction("action_series_pay_success");
        mFilter.addAction("action_has_got_purchase");
        mFilter.addAction("quit_viewer");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * 详情获取到了
     */
    private void handleParseDetail(Intent intent) {
        SeriesDetail serverSeriesDetail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");

        // Only serverStatus 1 replaces the shown detail. Any other status redraws the current
        // detail, or shows the retry view when none is loaded.
        if (serverSeriesDetail.serverStatus == 1) {
            seriesDetail = serverSeriesDetail;
        }
        setViewsData();
    }

    /**
     * 付款成功
     */
    private void handlePaySuccess() {
        // After a payment the series is marked payed = 2 and collected locally, then redrawn
        // without a new request. The receiver calls this only when seriesDetail is non-null.
        seriesDetail.series.payed = 2;
        seriesDetail.coll = 1;
        setViewsData();
    }

    /**
     * 收藏状态改变
     */
    private void handleCollChange(int collColl) {
        // Called with 1 after an add and 0 after a removal; only the local flag changes before the
        // redraw.
        seriesDetail.coll = collColl;
        setViewsData();
    }

    /**
     * 当用户登入或者登出时执行
     */
    private void handleLoginAndLogout() {
        // Fetches again whatever is loaded now; offline, it shows the retry view instead.
        getSeriesDetailFromServer();
    }

    /**
     * 执行支付宝付款流程
     */
    private void alipay() {
        if (RequestWorker.networkIsAvailable()) {
            // Opens the payment fragment with type 2 and the series price as a string. The network
            // check comes first so the pay screen is not opened offline.
            mActivity.showPayFragment(seriesDetail.series.id, 2, seriesDetail.series.name
                    , String.valueOf(seriesDetail.series.curPrice)
                    , seriesDetail.series.companyIdentifier, seriesDetail.series.identifier, seriesDetail.series.companyId, seriesDetail.series.thumb);
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * receiver for data of this fragment
     */
    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When BroadcastTool.sendLocalBroadcastDelay returns true, this intent is not
            // processed here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();
            // A missing flag reads as -1, which matches neither 21 nor 22, so such a tagged
            // broadcast changes nothing.
            final int flag = intent.getIntExtra("key_worker_flag", -1);
            if (action.equals("action_worker_detail_success" + volleyTag)) {
                if (flag == 21) {
                    handleParseDetail(intent);
                } else if (flag == 22) {
                    mActivity.showToast(R.string.add_coll_success);
                    handleCollChange(1);
                }
            } else if (action.equals("action_worker_detail_fail" + volleyTag)) {
                if (flag == 21) {
                    networkNotOk();
                } else if (flag == 22) {
                    mActivity.showToast(R.string.add_coll_fail);
                    if (btnAdd != null)
                        btnAdd.setClickable(true);
                }
            } else if (action.equals("action_login_success")) {
                handleLoginAndLogout();
            } else if (action.equals("action_logout_success")) {
                handleLoginAndLogout();
            } else if (action.equals("action_series_detail_del_coll_success")) {
                // Collection changes made elsewhere apply only when the id matches the loaded
                // series. With no detail loaded, the broadcast is ignored.
                int id = intent.getIntExtra("key_detail_item_id", -1);
                if (seriesDetail != null && id == seriesDetail.series.id) {
                    handleCollChange(0);
                }
            } else if (action.equals("action_series_detail_add_coll_success")) {
                int id = intent.getIntExtra("key_detail_item_id", -1);
                if (seriesDetail != null && id == seriesDetail.series.id) {
                    handleCollChange(1);
                }
            } else if (action.equals("action_series_pay_success")) {
                int id = intent.getIntExtra("key_detail_item_id", -1);
                if (seriesDetail != null && id == seriesDetail.series.id) {
                    handlePaySuccess();
                }
            } else if (action.equals("action_pay_frag_get_series_success")) {
                // A payment screen has fetched a series. Compare against the argument seriesId
                // rather than the loaded detail, so the match works even before the detail has
                // loaded.
                SeriesDetail detail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");
                if (detail == null) {
                    return;
                }
                if (detail.series.id == seriesId) {
                    // When the extra is true, fetch again now. When false, only set a flag so the
                    // fetch waits for the next "quit_viewer" broadcast.
                    boolean sendBroad = intent.getBooleanExtra("key_worker_data_2", false);
                    if (sendBroad)
                        handleLoginAndLogout();
                    else
                        quitViewerRefreshData = true;
                }
            } else if (action.equals("action_has_got_purchase")) {
                handleLoginAndLogout();
            } else if (action.equals("quit_viewer")) {
                // The flag is cleared after one fetch, so later "quit_viewer" broadcasts do
                // nothing until a matching payment broadcast sets it again.
                if (quitViewerRefreshData) {
                    handleLoginAndLogout();
                    quitViewerRefreshData = false;
                }
            }
        }
    }
}
