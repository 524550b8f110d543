package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.SearchWorker;

import java.util.ArrayList;

/**
 * Search page of the book store: a search box, the hot keywords from the server and the member's
 * search history. A search shows the results in a child SearchResultFragment below the box; the
 * keyword page comes back when the box is emptied. Opened on the child back stack of
 * RecommendFragment or DiscoverFragment, optionally with a word to search at once.
 */
public class SearchFragment extends VVPBaseFragment implements View.OnClickListener {
    private static final String TAG_FRAG_RESULT = "frag_search_result";
    private static final String KEY_WORD = "key_search_word";
    private static final String KEY_SHOW_RESULT = "key_search_show_result";

    // 跟activity通信的监听器
    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    // volley; also the key of this fragment's keyword broadcasts
    private String VOLLEY_TAG;
    private long tag;

    // broadcast
    private SearchReceiver mReceiver;

    // view
    private EditText etSearch;
    private ImageView btnReturn;
    private View btnSearch, btnClearRecord;
    private View llKeywordPage, llRecord, flResult;
    private FlowLayout flKeyword;
    private LinearLayout llRecordList;

    // activity
    private BookStoreActivity mActivity;

    private FragmentManager childManager;

    // data
    private String word;
    private boolean showResult;

    /**
     * 构造器
     *
     * @param word a word to search at once, or null for the keyword page
     * @param tag  millisecond time that makes the request tag unique
     */
    public static SearchFragment newInstance(String word, long tag) {
        SearchFragment frag = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("data", word);
        args.putLong("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * 给Fragment设置监听器
     *
     * @param onOpenBookDetailListener 打开书籍详情监听器, passed on to the result list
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
        Bundle args = getArguments();
        if (args != null) {
            word = args.getString("data");
            tag = args.getLong("tag");
        } else {
            tag = System.currentTimeMillis();
        }
        VOLLEY_TAG = "frag_search" + tag;
        childManager = getChildFragmentManager();

        if (savedInstanceState != null) {
            word = savedInstanceState.getString(KEY_WORD);
            showResult = savedInstanceState.getBoolean(KEY_SHOW_RESULT);
        } else {
            // A word given by the caller (a book tag, for example) is searched at once.
            showResult = !TextUtils.isEmpty(word);
        }

        // Must run after VOLLEY_TAG is set, because the keyword actions end with it.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        getViews(view);
        setViews();
        setListeners();

        // A restored result page comes back without its book listener.
        SearchResultFragment fragResult = (SearchResultFragment) childManager.findFragmentByTag(TAG_FRAG_RESULT);
        if (fragResult != null) {
            fragResult.setFragClickListeners(mOnOpenBookDetailListener);
        }

        // Stored keywords and history show at once; the keywords are then refreshed from the
        // server at most once an hour.
        getKeywordFromDataFragment();
        getRecordFromDataFragment();
        getKeywordFromServer();

        if (showResult && !TextUtils.isEmpty(word)) {
            if (fragResult == null) {
                search(word);
            } else {
                showResultPage();
            }
        } else {
            showKeywordPage();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_WORD, word);
        outState.putBoolean(KEY_SHOW_RESULT, showResult);
    }

    private void getViews(View view) {
        etSearch = (EditText) view.findViewById(R.id.et_search);
        btnReturn = (ImageView) view.findViewById(R.id.btn_return_search_title);
        btnSearch = view.findViewById(R.id.btn_search_search_title);
        llKeywordPage = view.findViewById(R.id.sv_search_keyword_page);
        flKeyword = (FlowLayout) view.findViewById(R.id.fl_search_keyword);
        llRecord = view.findViewById(R.id.ll_search_record);
        llRecordList = (LinearLayout) view.findViewById(R.id.ll_search_record_list);
        btnClearRecord = view.findViewById(R.id.btn_search_clear_record);
        flResult = view.findViewById(R.id.fl_search_result_container);
    }

    private void setViews() {
        UITool.setReturnImage(btnReturn);
        if (!TextUtils.isEmpty(word)) {
            etSearch.setText(word);
            etSearch.setSelection(word.length());
        }
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnClearRecord.setOnClickListener(this);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    searchInputWord();
                    return true;
                }
                return false;
            }
        });

        // Emptying the box goes back to the keywords and the (refreshed) history.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0 && showResult) {
                    showKeywordPage();
                    getRecordFromDataFragment();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_return_search_title:
                UITool.hideInput(mActivity);
                // The parent (RecommendFragment or DiscoverFragment) pops this page off its child
                // stack and keeps its tag list in step.
                Fragment parent = getParentFragment();
                if (parent instanceof OnFragReturnClickListener) {
                    ((OnFragReturnClickListener) parent).onReturnClick();
                }
                break;
            case R.id.btn_search_search_title:
                searchInputWord();
                break;
            case R.id.btn_search_clear_record:
                clearRecord();
                break;
            default:
                // keyword and history items carry their word as text
                if (v instanceof TextView) {
                    String w = ((TextView) v).getText().toString();
                    if (!TextUtils.isEmpty(w)) {
                        search(w);
                    }
                }
                break;
        }
    }

    private void searchInputWord() {
        String w = etSearch.getText().toString().trim();
        if (!TextUtils.isEmpty(w)) {
            search(w);
        }
    }

    /**
     * Shows the results for the word in the child SearchResultFragment, creating it on the first
     * search. That fragment sends the request and stores the word in the history.
     */
    private void search(String w) {
        UITool.hideInput(mActivity);
        word = w;
        if (!w.equals(etSearch.getText().toString())) {
            etSearch.setText(w);
            etSearch.setSelection(w.length());
        }
        showResultPage();

        SearchResultFragment frag = (SearchResultFragment) childManager.findFragmentByTag(TAG_FRAG_RESULT);
        if (frag == null) {
            frag = SearchResultFragment.newInstance(w, tag);
            frag.setFragClickListeners(mOnOpenBookDetailListener);
            childManager.beginTransaction().add(R.id.fl_search_result_container, frag, TAG_FRAG_RESULT).commit();
        } else {
            frag.clearData();
            frag.getSearchResult(w);
        }
    }

    private void showResultPage() {
        showResult = true;
        llKeywordPage.setVisibility(View.GONE);
        flResult.setVisibility(View.VISIBLE);
    }

    private void showKeywordPage() {
        showResult = false;
        flResult.setVisibility(View.GONE);
        llKeywordPage.setVisibility(View.VISIBLE);
    }

    /**
     * The reply comes back as action_search_return_keyword from DataFragment.
     */
    private void getKeywordFromDataFragment() {
        BroadcastTool.sendLocalBroadcast(new Intent("action_search_get_keyword"));
    }

    /**
     * The reply comes back as action_search_return_record from DataFragment.
     */
    private void getRecordFromDataFragment() {
        BroadcastTool.sendLocalBroadcast(new Intent("action_search_get_record"));
    }

    /**
     * needSendRequest lets the keyword request through at most once an hour; the parsed list
     * is also stored for the next visit.
     */
    private void getKeywordFromServer() {
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (RequestWorker.needSendRequest(Const.API_ID_GET_KEYWORD)) {
                            RequestWorker.getKeyword(VOLLEY_TAG, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // 90 selects the keyword actions in SearchWorker.
                                    SearchWorker.parseKeywords(90, response, VOLLEY_TAG);
                                }

                                @Override
                                public void onError() {
                                    mActivity.networkErrorToast();
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * Deletes the member's history in the background and then asks for the (now empty) list.
     */
    private void clearRecord() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().clearSearchRecord();
                } catch (Exception e) {
                    LogTool.error(e);
                }
                getRecordFromDataFragment();
            }
        });
    }

    private void setKeywords(ArrayList<String> keywords) {
        flKeyword.removeAllViews();
        if (keywords != null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            for (String keyword : keywords) {
                if (TextUtils.isEmpty(keyword)) {
                    continue;
                }
                TextView tv = (TextView) inflater.inflate(R.layout.item_search_keyword, flKeyword, false);
                TextTool.setText(tv, keyword);
                tv.setOnClickListener(this);
                flKeyword.addView(tv);
            }
        }
    }

    private void setRecord(ArrayList<String> record) {
        llRecordList.removeAllViews();
        if (record == null || record.isEmpty()) {
            llRecord.setVisibility(View.GONE);
            return;
        }
        llRecord.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        for (String w : record) {
            TextView tv = (TextView) inflater.inflate(R.layout.item_search_record, llRecordList, false);
            TextTool.setText(tv, w);
            tv.setOnClickListener(this);
            llRecordList.addView(tv);
        }
    }

    /**
     * 初始化广播
     */
    private void initReceiver() {
        mReceiver = new SearchReceiver();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_search_keyword_success" + VOLLEY_TAG);
        mFilter.addAction("action_worker_search_keyword_fail" + VOLLEY_TAG);
        mFilter.addAction("action_search_return_keyword");
        mFilter.addAction("action_search_return_record");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class SearchReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }
            // Nothing to fill before the view exists.
            if (flKeyword == null) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("action_worker_search_keyword_success" + VOLLEY_TAG)) {
                setKeywords((ArrayList<String>) intent.getSerializableExtra("key_worker_data"));
            } else if (action.equals("action_worker_search_keyword_fail" + VOLLEY_TAG)) {
                // The stored keywords stay on screen.
                return;
            } else if (action.equals("action_search_return_keyword")) {
                setKeywords((ArrayList<String>) intent.getSerializableExtra("key_data_frag_data"));
            } else if (action.equals("action_search_return_record")) {
                setRecord((ArrayList<String>) intent.getSerializableExtra("key_data_frag_data"));
            }
        }
    }
}
