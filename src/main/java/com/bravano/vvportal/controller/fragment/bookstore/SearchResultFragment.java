/*
 * Shows keyword search results for the book store as a list with a count label. getSearchResult
 * sends a network request under a per-instance tag; a successful response stores the keyword as a
 * search record and passes the body to SearchWorker for parsing. Results come back as local
 * broadcasts whose action names end in that same tag, so only this instance's receiver handles
 * them. The receiver fills the adapter and the count on success, shows a toast on failure, and
 * reruns the last search after login or logout. The receiver is registered in onCreate; onDestroy
 * removes it and cancels pending requests with the tag.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.recyclerview.adapter.store.SearchResultAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.SearchWorker;

import java.util.ArrayList;

public class SearchResultFragment extends VVPBaseFragment {

    // 跟activity通信的监听器
    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    // volley
    private String VOLLEY_TAG;

    // broadcast
    private SearchResultReceiver mReceiver;

    // view
    private TextView tvCount;
    private RecyclerView rv;

    // activity
    private BookStoreActivity mActivity;

    // adapter
    private SearchResultAdapter adapter;

    // word
    private String word;

    /**
     * 构造器
     *
     * @return SearchResultFragment实例
     */
    public static SearchResultFragment newInstance(String word, long tag) {
        // The keyword goes under "data" and the tag under "tag". Both live in the arguments, so a
        // fragment the system rebuilds from them reads the same values back in onCreate.
        SearchResultFragment frag = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("data", word);
        args.putLong("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * 给Fragment设置监听器
     *
     * @param onOpenBookDetailListener 打开书籍详情监听器
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments there is no keyword, and the current time becomes the tag, so the tag
        // is still unique to this instance.
        Bundle args = getArguments();
        long tag;
        if (args != null) {
            word = args.getString("data");
            tag = args.getLong("tag");
        } else {
            tag = System.currentTimeMillis();
        }
        // The tag is used to cancel requests and as the suffix of the broadcast actions. It must
        // be set before initReceiver, because the filter appends it to its action names.
        VOLLEY_TAG = "frag_searchResult" + tag;
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        rv = (RecyclerView) view.findViewById(R.id.rv_search_result);
        tvCount = (TextView) view.findViewById(R.id.tv_search_result_count);
        rv.setHasFixedSize(true);

        LinearLayoutManager manager = UITool.getMoreGridLayoutManager(mActivity);

        rv.setLayoutManager(manager);
        // The adapter starts with no data and takes the detail listener as it is at this moment,
        // so setFragClickListeners has to be called before the view is created.
        adapter = new SearchResultAdapter(mActivity, null, mOnOpenBookDetailListener);
        rv.setAdapter(adapter);

        // getSearchResult keeps this.word up to date, so a saved word is the latest search and
        // replaces the keyword from the arguments.
        if (savedInstanceState != null) {
            word = savedInstanceState.getString("word");
        }

        // A null or empty keyword sends no request, and the list stays empty.
        if (!TextUtils.isEmpty(word)) {
            getSearchResult(word);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("word", word);
    }

    /**
     * 清除搜索数据
     */
    public void clearData() {
        // adapter and tvCount exist only once onCreateView has run.
        adapter.clearData();
        tvCount.setText("");
    }

    /**
     * 搜索结果
     *
     * @param word 关键字
     */
    public void getSearchResult(final String word) {
        // this.word changes only when a request is actually sent. A search attempted while offline
        // leaves the previous keyword for later reruns.
        if (RequestWorker.networkIsAvailable()) {
            this.word = word;
            RequestWorker.getSearchResult(VOLLEY_TAG, word, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The keyword is saved as a search record only after the server responds, and
                    // before the response is parsed.
                    DatabaseWorker.putSearchRecord(word);
                    // The flag 91 and the tag are passed through to the parser. The tag sets which
                    // suffixed success or fail action gets broadcast back.
                    SearchWorker.parseSearch(91, response, VOLLEY_TAG);
                }

                @Override
                public void onError() {
                    mActivity.networkErrorToast();
                }
            });
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * 初始化广播
     */
    private void initReceiver() {
        mReceiver = new SearchResultReceiver();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_search_search_success" + VOLLEY_TAG);
        mFilter.addAction("action_worker_search_search_fail" + VOLLEY_TAG);
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * 当用户登入或登出时，重新拉搜索结果
     */
    private void handleLoginAndLogout() {
        // There is nothing to rerun until a keyword has been set.
        if (!TextUtils.isEmpty(word))
            getSearchResult(word);
    }

    class SearchResultReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {

            // When BroadcastTool.sendLocalBroadcastDelay returns true, this intent is not
            // processed here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("action_worker_search_search_success" + VOLLEY_TAG)) {
                // A null list leaves both the current results and the count label unchanged.
                ArrayList<Book> books = (ArrayList<Book>) intent.getSerializableExtra("key_worker_data");
                if (books != null) {
                    adapter.refreshData(books);

                    Resources res = getResources();
                    // The count is the first string resource, then the size, then the second
                    // resource. For example, 5 books give count1 + "5" + count2.
                    TextTool.setText(tvCount, res.getString(R.string.search_result_count1) + books.size() + res.getString(R.string.search_result_count2));
                }
            } else if (action.equals("action_worker_search_search_fail" + VOLLEY_TAG)) {
                mActivity.networkErrorToast();
            } else if (action.equals("action_login_success")) {
                handleLoginAndLogout();
            } else if (action.equals("action_logout_success")) {
                handleLoginAndLogout();
            }
        }
    }
}
