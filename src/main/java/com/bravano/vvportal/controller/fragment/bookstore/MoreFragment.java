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
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.PTRBaseFragment;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.recyclerview.adapter.store.MoreAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.MoreWorker;

import java.util.ArrayList;

/**
 * "More" list of the book store: all books of a series (type 0) or of a category (type 1, or 2
 * for a parent category), loaded page by page from the server while the user scrolls down. Opened
 * on the child back stack of RecommendFragment or DiscoverFragment.
 */
public class MoreFragment extends PTRBaseFragment implements View.OnClickListener, OnOpenBookDetailListener {
    private static final String KEY_BOOKS = "key_more_books";
    private static final String KEY_PAGE = "key_more_page";
    private static final String KEY_HAS_MORE = "key_more_has_more";

    // Const.MORE_TYPE_*
    private static final int TYPE_SERIES = 0;
    private static final int TYPE_PARENT_CATEGORY = 2;

    private static final int FIRST_PAGE = 1;

    // 跟activity通信的监听器
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;

    // volley; also the mark of this fragment's MoreWorker broadcasts
    private String VOLLEY_TAG;

    // broadcast
    private MoreReceiver mReceiver;

    // view
    private RecyclerView rv;
    private View rlCry;
    private TextView tvTitle;
    private ImageView btnReturn, btnSearch;
    private GridLayoutManager manager;

    // activity
    private BookStoreActivity mActivity;

    // adapter
    private MoreAdapter adapter;

    // data
    private int moreId;
    private String moreIdentifier;
    private int type;
    private String title;
    private ArrayList<Book> restoredBooks;

    /**
     * The last page shown; 0 before the first page arrives.
     */
    private int page;
    /**
     * The page of the request in flight, or 0 when none is running.
     */
    private int loadingPage;
    /**
     * False once a page came back empty.
     */
    private boolean hasMore = true;

    /**
     * 构造器
     *
     * @param moreId         series or category id
     * @param moreIdentifier series identifier (empty for categories)
     * @param type           0 series, 1 category, 2 parent category
     * @param categoryName   title shown in the title bar
     * @param tag            millisecond time that makes the request tag unique
     */
    public static MoreFragment newInstance(int moreId, String moreIdentifier, int type, String categoryName, long tag) {
        MoreFragment frag = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt("id", moreId);
        args.putString("identifier", moreIdentifier);
        args.putInt("type", type);
        args.putString("title", categoryName);
        args.putLong("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * 给Fragment设置监听器
     */
    public void setFragClickListeners(OnOpenSearchListener onOpenSearchListener, OnOpenBookDetailListener onOpenBookDetailListener,
                                      OnFragReturnClickListener onFragReturnClickListener) {
        mOnOpenSearchListener = onOpenSearchListener;
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        mOnFragReturnClickListener = onFragReturnClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        // volley cancel all
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);

        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        long tag;
        if (args != null) {
            moreId = args.getInt("id");
            moreIdentifier = args.getString("identifier");
            type = args.getInt("type");
            title = args.getString("title");
            tag = args.getLong("tag");
        } else {
            moreId = -1;
            moreIdentifier = "";
            title = "";
            tag = System.currentTimeMillis();
        }
        VOLLEY_TAG = "frag_more" + tag;

        // The loaded pages are kept over recreation, so the list is not fetched again.
        if (savedInstanceState != null) {
            restoredBooks = (ArrayList<Book>) savedInstanceState.getSerializable(KEY_BOOKS);
            page = savedInstanceState.getInt(KEY_PAGE);
            hasMore = savedInstanceState.getBoolean(KEY_HAS_MORE, true);
        }

        // Must run after VOLLEY_TAG is set, because the action names end with it.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        getViews(view);
        setViews();
        setListeners();

        if (restoredBooks != null && !restoredBooks.isEmpty()) {
            adapter.refreshData(restoredBooks);
            restoredBooks = null;
            if (resetRVLastPosition) {
                resetRVLastPosition = false;
                rv.scrollToPosition(rvLastPosition);
            }
        } else if (moreId != -1) {
            getBooksFromServer(FIRST_PAGE);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putSerializable(KEY_BOOKS, new ArrayList<>(adapter.getBooks()));
        }
        outState.putInt(KEY_PAGE, page);
        outState.putBoolean(KEY_HAS_MORE, hasMore);
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_more);
        rlCry = view.findViewById(R.id.rl_more_cry);
        tvTitle = (TextView) view.findViewById(R.id.tv_titlebar_more_title);
        btnReturn = (ImageView) view.findViewById(R.id.btn_return_more_title);
        btnSearch = (ImageView) view.findViewById(R.id.btn_search_more_title);
    }

    private void setViews() {
        // A literal "null" string is treated as a missing title, as on the series page.
        if (!TextUtils.isEmpty(title) && !title.equals("null"))
            tvTitle.setText(title);
        else
            tvTitle.setText("");
        UITool.setReturnImage(btnReturn);

        manager = UITool.getMoreGridLayoutManager(mActivity);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(manager);
        // The fragment itself is the item listener, so a listener set again after recreation
        // reaches the rows too.
        adapter = new MoreAdapter(mActivity, null, this);
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                rvLastPosition = manager.findLastVisibleItemPosition();
                // The next page is asked for once the last row shows.
                if (dy > 0 && rvLastPosition >= adapter.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });
    }

    private void setListeners() {
        rlCry.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }

    private void loadNextPage() {
        if (hasMore && loadingPage == 0 && page >= FIRST_PAGE) {
            getBooksFromServer(page + 1);
        }
    }

    /**
     * Series use getSeriesBook; categories use getCategoryBook, a parent category with the onlyNode
     * flag. Both answers list books under "book" and are parsed by MoreWorker, which broadcasts
     * them with this fragment's tag appended.
     */
    private void getBooksFromServer(int pageIndex) {
        if (!RequestWorker.networkIsAvailable()) {
            getServerDataFail();
            return;
        }
        loadingPage = pageIndex;
        VVPRequestCallback callback = new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                MoreWorker.parseSeriesBook(VOLLEY_TAG, response);
            }

            @Override
            public void onError() {
                getServerDataFail();
            }
        };
        if (type == TYPE_SERIES) {
            RequestWorker.getSeriesBook(moreId, moreIdentifier, pageIndex, VOLLEY_TAG, callback);
        } else {
            RequestWorker.getCategoryBook(moreId, pageIndex, type == TYPE_PARENT_CATEGORY, VOLLEY_TAG, callback);
        }
    }

    private void getServerDataFail() {
        loadingPage = 0;
        mActivity.networkErrorToast();
        // The retry view only covers an empty list; a failed later page keeps the rows shown.
        if (adapter.getItemCount() == 0) {
            rlCry.setVisibility(View.VISIBLE);
        }
    }

    private void handleBooks(ArrayList<Book> books) {
        int pageIndex = loadingPage;
        loadingPage = 0;
        if (books == null) {
            books = new ArrayList<>();
        }
        rlCry.setVisibility(View.GONE);
        if (pageIndex <= FIRST_PAGE) {
            adapter.refreshData(books);
        } else {
            adapter.addData(books);
        }
        page = pageIndex;
        hasMore = !books.isEmpty();
    }

    /**
     * Login or logout can change the prices and pay states shown, so the list is loaded again
     * from the first page.
     */
    private void handleLoginAndLogout() {
        // A page still in flight belongs to the old state and must not land in the new list.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        hasMore = true;
        getBooksFromServer(FIRST_PAGE);
    }

    @Override
    public void onOpenBookDetail(Book book) {
        mOnOpenBookDetailListener.onOpenBookDetail(book);
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick())
            return;

        switch (v.getId()) {
            case R.id.btn_return_more_title:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.btn_search_more_title:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
            case R.id.rl_more_cry:
                if (RequestWorker.networkIsAvailable()) {
                    mActivity.showToast(R.string.loading_more);
                    rlCry.setVisibility(View.GONE);
                    hasMore = true;
                    getBooksFromServer(FIRST_PAGE);
                } else {
                    mActivity.networkErrorToast();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化Receiver
     */
    private void initReceiver() {
        mReceiver = new MoreReceiver();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_more_success" + VOLLEY_TAG);
        mFilter.addAction("action_worker_more_fail" + VOLLEY_TAG);
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class MoreReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("action_worker_more_success" + VOLLEY_TAG)) {
                handleBooks((ArrayList<Book>) intent.getSerializableExtra("key_worker_data"));
            } else if (action.equals("action_worker_more_fail" + VOLLEY_TAG)) {
                getServerDataFail();
            } else if (action.equals("action_login_success") || action.equals("action_logout_success")) {
                if (adapter != null) {
                    handleLoginAndLogout();
                }
            }
        }
    }
}
