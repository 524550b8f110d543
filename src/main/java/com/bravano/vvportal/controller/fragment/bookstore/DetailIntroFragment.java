/*
 * Shows the intro tab of a book's detail page: the intro text, the tag area in a FlowLayout, and a
 * paged carousel of related books with a circle indicator. The BookDetail travels in the argument
 * bundle built by newInstance and is read back in onCreate. onCreateView then finds the views and
 * fills them only when that detail is present. The two listeners from setFragClickListeners must
 * be set before the views are filled and before any tag is clicked. The related-book adapter
 * receives the book listener, and onClick passes the tapped text to the search listener.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterBookDetail;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.viewpagerindicator.CirclePageIndicator;

/*
 * 书籍详情的(简介)Fragment:简介、书签标签和相关书籍
 */
public class DetailIntroFragment extends VVPBaseFragment implements View.OnClickListener {
    private BookDetail bookDetail;
    private FlowLayout mFlowLayout;
    private BookStoreActivity mActivity;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private TextView tvIntro;
    private View pagerTitle, pagerGroup, pagerBl, bookmark, blBookmark;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnOpenSearchListener mOnOpenSearchListener;

    /**
     * Stores the detail under the key "data" in the fragment arguments, so the framework keeps it
     * when it recreates the fragment; onCreate reads the same key back.
     */
    public static DetailIntroFragment newInstance(BookDetail data) {
        DetailIntroFragment frag = new DetailIntroFragment();
        Bundle args = new Bundle();
        args.putSerializable("data",data);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookStoreActivity or this cast throws ClassCastException; the
        // reference is later used in onClick to show the network error toast.
        this.mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the detail stays null, and onCreateView then leaves every view at its
        // layout defaults.
        this.bookDetail = (args != null) ? (BookDetail) args.getSerializable("data") : null;
    }

    /**
     * The listeners are plain fields, not part of the arguments, so after the fragment is
     * recreated they stay null until this is called again.
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener, OnOpenSearchListener onOpenSearchListener) {
        this.mOnOpenBookDetailListener = onOpenBookDetailListener;
        this.mOnOpenSearchListener = onOpenSearchListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail_intro, container, false);
        getViews(view);
        setViews();
        if (bookDetail != null) {
            setViewData();
        }
        return view;
    }

    private void setViewData() {
        TextTool.setText(tvIntro, bookDetail.book.intro);
        // DetailWorker receives the flow layout, both bookmark views and this fragment as the
        // click listener, so clicks on what it sets up arrive in onClick.
        DetailWorker.setBookMark(bookDetail, getActivity(), mFlowLayout, blBookmark, bookmark, this);
        // relativeBooks must not be null here; an empty list hides the carousel's title, group and
        // bl views, and nothing is bound to the pager.
        if (bookDetail.relativeBooks.size() != 0) {
            pagerTitle.setVisibility(View.VISIBLE);
            pagerGroup.setVisibility(View.VISIBLE);
            pagerBl.setVisibility(View.VISIBLE);
            // The pages live inside this fragment, so the adapter uses the child fragment manager;
            // it takes the book listener as it is at this moment.
            mPager.setAdapter(new AdapterBookDetail(getChildFragmentManager(), bookDetail.relativeBooks, mOnOpenBookDetailListener));
            // The indicator is bound only after the pager has its adapter, which is the order
            // CirclePageIndicator needs to read the page count.
            mIndicator.setViewPager(mPager);
        } else {
            pagerTitle.setVisibility(View.GONE);
            pagerGroup.setVisibility(View.GONE);
            pagerBl.setVisibility(View.GONE);
        }
    }

    private void setViews() {
    }

    private void getViews(View view) {
        mFlowLayout = (FlowLayout) view.findViewById(R.id.book_detail_flow_layout);
        mPager = (ViewPager) view.findViewById(R.id.pager_book_detail);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.book_detail_pager_indicator);
        tvIntro = (TextView) view.findViewById(R.id.tv_book_detail_intro_text);
        pagerTitle = view.findViewById(R.id.tv_book_detail_more_book);
        pagerGroup = view.findViewById(R.id.book_detal_ll1);
        pagerBl = view.findViewById(R.id.book_detail_bl2);
        bookmark = view.findViewById(R.id.tv_book_detail_bookmark);
        blBookmark = view.findViewById(R.id.book_detail_bl_bookmark);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens when UITool.quickClick() returns true, so only clicks that pass that
        // check start a search.
        if (!UITool.quickClick()) {
            if(RequestWorker.networkIsAvailable()) {
                // The cast requires every view that uses this listener to be a TextView; its text
                // becomes the search word.
                String word = ((TextView)v).getText().toString();
                if (!TextUtils.isEmpty(word)) {
                    // Empty text is ignored; mOnOpenSearchListener must already be set, or this
                    // call fails.
                    mOnOpenSearchListener.onOpenSearch(word);
                }
            }else{
                mActivity.networkErrorToast();
            }
        }
    }
}
