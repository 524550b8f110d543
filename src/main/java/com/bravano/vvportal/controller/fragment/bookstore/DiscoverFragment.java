/*
 * Hosts the discover screen: a two-page ViewPager (categories at 0, ranking at 1) under a
 * tab-style title, and a stack of child fragments for search, book detail and category lists
 * opened on top of it in frag_container_dis. The tag of each opened child is appended to
 * fragStack. That list is saved in onSaveInstanceState and read back in onCreate, so
 * FragmentWorker.checkFrag can restore the children in onCreateView. While any child is open, the
 * activity's own pager swipe is turned off, and it is turned back on when the last one is popped
 * or all are cleared. When the activity reports this page selected, category and ranking data are
 * requested on a background executor and parsed by DiscoverWorker, and both pages are asked to
 * refresh.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterDiscover;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

import java.util.ArrayList;

/*
 * 发现(discover)的Fragment,包含分类和排行两页,并管理其上的子Fragment栈
 */
public class DiscoverFragment extends VVPBaseFragment implements  OnDiscoverPageSelectedListener, ViewPager.OnPageChangeListener,
        View.OnClickListener, OnOpenBookDetailListener, OnOpenMoreListener, OnOpenSearchListener,
        OnBookItemClickListener, OnFragReturnClickListener, OnGetBookDetailDataListener {

    /**
     * Bundle key under which fragStack is saved and restored across recreation.
     */
    private static final String KEY_FRAG_STACK = "frag_stack";
    private BookStoreActivity mActivity;
    private ViewPager pager;
    private AdapterDiscover adapter;
    /**
     * Mirrors the pager's selected page (PAGE_CATE or PAGE_POP); onClick uses it to skip switching
     * to the page already shown.
     */
    private int currentPage;
    private TextView btnPop, btnCategory;
    private ImageView btnSearch;
    private View cateBg, popBg, rlTitle;
    /**
     * Request tag shared by every request this instance starts, so onDestroy can cancel them all
     * at once.
     */
    private String VOLLEY_TAG;
    /**
     * Tags of the open child fragments in the order they were opened, with the newest last; the
     * FragmentWorker calls receive and use this same list.
     */
    public ArrayList<String> fragStack;
    private static final int PAGE_CATE = 0;
    private static final int PAGE_POP = 1;
    /**
     * Passed as the back stack name to every FragmentWorker add call.
     */
    private static final String BACK_STACK = null;

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers in onActivityCreated, after mActivity is set in onAttach, so the activity can
        // call onDiscoverPageSelected.
        mActivity.setOnDiscoverPageSelectedListener(this);
    }

    @Override
    public void onDestroy() {
        // Cancels this instance's pending requests before the fragment goes away, so their
        // callbacks do not reach a destroyed fragment.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The creation time makes the tag differ between instances, so cancelling one instance's
        // requests leaves another's alone.
        VOLLEY_TAG = "frag_discover" + System.currentTimeMillis();
        if(savedInstanceState != null){
            // Restores the tag list saved in onSaveInstanceState, so checkFrag can rebuild the
            // same child stack.
            fragStack = savedInstanceState.getStringArrayList(KEY_FRAG_STACK);
        }else{
            fragStack = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        getViews(view);
        setViews();
        setListeners();
        //恢复子Frag
        FragmentWorker.checkFrag(savedInstanceState, getChildFragmentManager(), fragStack, this, this, this, this, this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_FRAG_STACK, fragStack);
    }

    private void getViews(View view) {
        pager = (ViewPager) view.findViewById(R.id.pager_discover_fragment);
        btnSearch = (ImageView) view.findViewById(R.id.btn_dis_search);
        btnCategory = (TextView) view.findViewById(R.id.dis_title_category);
        btnPop = (TextView) view.findViewById(R.id.dis_title_pop);
        popBg = view.findViewById(R.id.rl_category_pop);
        cateBg = view.findViewById(R.id.rl_category_category);
        rlTitle = view.findViewById(R.id.rl_dis_title);
    }

    private void setViews (){
        // The pages are nested in this fragment, so they use the child fragment manager; this
        // fragment is passed as both listeners the adapter takes.
        adapter = new AdapterDiscover(getChildFragmentManager(),this,this);
        pager.setAdapter(adapter);
    }

    private void setListeners() {
        pager.addOnPageChangeListener(this);
        btnCategory.setOnClickListener(this);
        btnPop.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        // 标题栏拦截触摸事件,不向下层传递
        rlTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onDiscoverPageSelected() {
        // With true, RequestWorker.needSendRequest decides whether each request is actually sent.
        getCategoryData(VOLLEY_TAG, true);
        getRankData(VOLLEY_TAG, true);
        // These refreshes run right after the requests are handed to the executor, without waiting
        // for their responses.
        refreshPopDataFromDb();
        refreshCateDataFromDb();
    }

    /**
     * Does nothing when the network is unavailable. Otherwise the check and the request run on the
     * shared executor, and both a request error and any thrown exception show the network error
     * toast. whetherCheck false sends the request without asking needSendRequest.
     */
    public void getCategoryData(final String tag, final boolean whetherCheck) {
        if(RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_CATEGORY)) {
                            RequestWorker.getCategory(tag, new VVPRequestCallback() {

                                @Override
                                public void onResponse(String response) {
                                    DiscoverWorker.parseCategory(response);
                                }

                                @Override
                                public void onError() {
                                    mActivity.networkErrorToast();
                                }
                            });
                        }
                    } catch (Exception e) {
                        mActivity.networkErrorToast();
                        LogTool.error(e);
                    }
                }
            });
        }
    }
    /**
     * Same flow as getCategoryData, for the ranking list: it requests page data of type 2 and
     * parses the reply with DiscoverWorker.parseRankData.
     */
    public void getRankData(final String tag,final boolean whetherCheck){
        if(RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_RANK_LIST)) {
                            RequestWorker.getPageData(tag, 2, new VVPRequestCallback() {

                                @Override
                                public void onResponse(String response) {
                                    DiscoverWorker.parseRankData(response);
                                }

                                @Override
                                public void onError() {
                                    mActivity.networkErrorToast();
                                }
                            });
                        }
                    } catch (Exception e) {
                        mActivity.networkErrorToast();
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setCurrentPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Any position other than PAGE_CATE is treated as the ranking page; the two tab styles and
     * currentPage change together.
     */
    private void setCurrentPage(int position) {
        if (position == PAGE_CATE) {
            setCategorySelected();
            setPopUnselected();
            currentPage = PAGE_CATE;
        } else {
            setCategoryUnselected();
            setPopSelected();
            currentPage = PAGE_POP;
        }
    }

    private void setCategorySelected() {
        cateBg.setBackgroundResource(R.drawable.discover_corner_white_left);
        btnCategory.setTextColor(getResources().getColor(R.color.bg_title_blue));
    }

    private void setCategoryUnselected() {
        cateBg.setBackgroundResource(R.drawable.discover_corner_blue_left);
        btnCategory.setTextColor(getResources().getColor(R.color.white));
    }

    private void setPopSelected(){
        popBg.setBackgroundResource(R.drawable.discover_corner_white);
        btnPop.setTextColor(getResources().getColor(R.color.bg_title_blue));
    }

    private void setPopUnselected(){
        popBg.setBackgroundResource(R.drawable.discover_corner_blue);
        btnPop.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_dis_search:
                    // A null search word opens the search fragment without preset text.
                    addSearchFragment(null);
                    break;
                case R.id.dis_title_category:
                    // Switching through the pager calls onPageSelected, which updates the tab
                    // styles and currentPage.
                    if (currentPage != PAGE_CATE) {
                        pager.setCurrentItem(PAGE_CATE);
                    }
                    break;
                case R.id.dis_title_pop:
                    if (currentPage != PAGE_POP) {
                        pager.setCurrentItem(PAGE_POP);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //添加子Frag方法
    private void addSearchFragment(String content) {
        // FragmentWorker adds the child and returns its tag, and that tag is pushed onto
        // fragStack.
        String fragTag = FragmentWorker.addSearchFrag(getChildFragmentManager(), content, BACK_STACK, R.id.frag_container_dis, this, fragStack);
        addToStack(fragTag);
        // Turns off the activity's pager swipe while a child covers the discover pages; popDisFrag
        // and popToDis turn it back on.
        mActivity.setPagerScroll(false);
    }

    private void addBookDetailFragment(int id, int companyId,String companyIdentifier, String val) {
        String fragTag = FragmentWorker.addBookDetailFragment(getChildFragmentManager(), id, companyId,companyIdentifier, val, BACK_STACK,
                R.id.frag_container_dis, this, this, this, this, this, fragStack);
        addToStack(fragTag);
        mActivity.setPagerScroll(false);
    }

    private void addMoreFragment(int categoryId, String identifier, int type, String categoryTitle) {
        String fragTag = FragmentWorker.addMoreFragment(getChildFragmentManager(), categoryId, identifier, type, categoryTitle, BACK_STACK,
                R.id.frag_container_dis, this, this, this, fragStack);
        addToStack(fragTag);
        mActivity.setPagerScroll(false);
    }

    /**
     * The end of the list is the top of the child stack; popStack removes from that end.
     */
    private void addToStack(String fragTag) {
        fragStack.add(fragTag);
    }

    /**
     * Does nothing on an empty list, so an extra pop cannot throw.
     */
    private void popStack() {
        int size = fragStack.size();
        if (size > 0) {
            fragStack.remove(size - 1);
        }
    }

    @Override
    public void onOpenBookDetail(Book b) {
        UITool.hideInput(mActivity);
        addBookDetailFragment(b.id, b.companyId, b.companyIdentifier, b.identifier);
    }

    @Override
    public void onOpenMoreFragment(int categoryId, String identifier, int type, String categoryTitle) {
        addMoreFragment(categoryId, identifier, type, categoryTitle);
    }

    @Override
    public void onOpenSearch(String val) {
        addSearchFragment(val);
    }

    @Override
    public void onSliderItemClick(Book b) {
        // Slider items whose id is -1 open nothing.
        if (b.id != -1) {
            addBookDetailFragment(b.id, b.companyId,b.companyIdentifier, b.identifier);
        }
    }

    @Override
    public void onReturnClick() {
        popDisFrag();
    }

    /**
     * Returns true only when the child back stack is already empty; fragStack is then cleared to
     * match, and nothing is popped. Otherwise the top tag is removed and FragmentWorker.returnFrag
     * goes back one step, so with 2 entries the swipe stays off and with 1 it is turned back on.
     */
    public boolean popDisFrag() {
        boolean b = false;
        final FragmentManager fragmentManager = getChildFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();
        if(stackCount == 0){
            fragStack.clear();
            b = true;
        }else{
            if (stackCount == 1) {//只剩1个子Fragment时,放开ViewPager的左右滑动
                mActivity.setPagerScroll(true);
            }
            popStack();
            // stackCount is the entry count read before this pop, while fragStack has already lost
            // its top tag.
            FragmentWorker.returnFrag(fragmentManager, stackCount, fragStack);
        }
        return b;
    }

    /**
     * Goes back to the discover pages in one step: FragmentWorker.popToRecDisTop unwinds the
     * children, the tag list is emptied, and the activity's swipe is turned back on.
     */
    public void popToDis(){
        final FragmentManager fragmentManager = getChildFragmentManager();
        FragmentWorker.popToRecDisTop(fragmentManager);
        fragStack.clear();
        mActivity.setPagerScroll(true);
    }

    @Override
    public void OnGetBookDetailData() {
        refreshPopDataFromDb();
        mActivity.refreshRecDataFromDb();
    }

    /**
     * Does nothing when getPopFragment returns null.
     */
    public void refreshPopDataFromDb() {
        DiscoverFragmentPop frag = getPopFragment();
        if (frag != null) {
            frag.getDataFromDataFragment(true,false);
        }
    }
    private void refreshCateDataFromDb() {
        DiscoverFragmentCategory frag = getCateFragment();
        if (frag != null) {
            frag.getDataFromFragment(true,false);
        }
    }
    /**
     * The casts assume the adapter puts a DiscoverFragmentCategory at PAGE_CATE and a
     * DiscoverFragmentPop at PAGE_POP; the callers check the result for null.
     */
    private DiscoverFragmentPop getPopFragment(){
        return  (DiscoverFragmentPop) adapter.instantiateItem(pager,PAGE_POP);
    }
    private DiscoverFragmentCategory getCateFragment(){
        return  (DiscoverFragmentCategory) adapter.instantiateItem(pager,PAGE_CATE);
    }
}
