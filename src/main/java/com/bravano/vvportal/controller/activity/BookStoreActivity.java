/*
 * Hosts the four-tab book store: a PrimaryPager of tab fragments driven by a BookStoreBottomBar.
 * Each tab is known by a fixed page id (0, 101, 102/201, 103/202), and isLightStore changes how
 * those ids map to pager positions. Bottom-bar taps and swipes both end in
 * PrimaryPagerListener.onPageSelected, which syncs the bar, stores the id in the inherited
 * curFakePage, toggles swiping and notifies the listeners that fragments register through the
 * setters. A back press first lets the current tab pop its own child fragments, and only then runs
 * a two-press quit check. Downloads in BookViewerWorker are stopped on destroy unless the destroy
 * follows a state save.
 */
package com.bravano.vvportal.controller.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.controller.fragment.bookstore.RecommendFragment;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.customview.BookStoreBottomBar;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.PrimaryPagerTransformer;
import com.bravano.vvportal.viewpager.VVPPagerScroller;
import com.bravano.vvportal.viewpager.adapter.AdapterPrimary;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

import java.lang.reflect.Field;

public class BookStoreActivity extends VVPShelfBaseActivity implements BookStoreBottomBar.OnBottomBarClickListener, VVPAlertDialog.OnAlertBtnClickListener {

    /**
     * Bundle key that keeps the bottom bar's selected button across recreation.
     */
    private static final String KEY_BOTTOM_BTN = "key_bottom_btn";

    private BookStoreBottomBar mBookStoreBottomBar;

    private PrimaryPager mViewPager;
    private PrimaryPagerListener mPrimaryPagerListener;
    private AdapterPrimary primaryPagerAdapter;

    /**
     * Set by the tab fragments through the public setters. They must be set before any page change
     * reaches callPageSelectedListener, which calls them directly.
     */
    private OnRecommendPageSelectedListener mOnRecommendPageSelectedListener;
    private OnDiscoverPageSelectedListener mOnDiscoverPageSelectedListener;
    private OnBookshelfPageSelectedListener mOnBookshelfPageSelectedListener;

    private VVPPagerScroller mScroller;

    /**
     * Page id for each tab. Recommend is 0 and Discover is 101 in both modes; Bookshelf and
     * Personal are 102/103 in the full store and 201/202 in the light store. The switches below
     * rely on these exact values.
     */
    private int fakePageRecommend, fakePageDiscover, fakePageBookshelf, fakePagePersonal;

    /**
     * Main-thread handler. onDestroy removes all of its pending runnables so none runs against a
     * destroyed activity.
     */
    private Handler mHandler;

    /**
     * When true, onDestroy leaves downloads running. It is set by a state save, and cleared on
     * restore and on a confirmed quit.
     */
    private boolean stopDownloadFlag;

    /**
     * A pending request from freeClickInSeriesDetail to open a series on the bookshelf. The next
     * bookshelf selection consumes it and resets it.
     */
    private boolean openSeriesFlag;
    private int openSeriesId;
    private int openSeriesPayed;

    /**
     * Fixed in onCreate from the app info type. It selects the light-store id set and turns off
     * Discover refreshes.
     */
    private boolean isLightStore;

    @Override
    protected void onDestroy() {
        // Drops pending runnables, such as a deferred setPageToBS, before teardown.
        mHandler.removeCallbacksAndMessages(null);

        // Skipped when the destroy follows onSaveInstanceState, so a recreation does not cancel
        // downloads that are in progress.
        if (!stopDownloadFlag) {
            BookViewerWorker.getInstance().stopDownloadAll();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // A recreation may follow, so the next onDestroy should keep downloads alive.
        stopDownloadFlag = true;

        outState.putInt(KEY_BOTTOM_BTN, mBookStoreBottomBar.currentBtn);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The activity was recreated rather than left, so a later destroy should stop downloads
        // again.
        stopDownloadFlag = false;

        // Puts back the saved bottom button. onCreate skipped initBtn in this case, so the bar is
        // restored only here.
        mBookStoreBottomBar.currentBtn = savedInstanceState.getInt(KEY_BOTTOM_BTN);
        mBookStoreBottomBar.changeBtnToSelect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_store);

        isLightStore = (MyApplication.instance.appInfo.appType == 5);

        // Example: in the light store the ids are 0, 101, 201 and 202, so Bookshelf sits at
        // position 1 and Personal at position 2. Otherwise 0, 101, 102 and 103 map to positions 0
        // to 3.
        fakePageRecommend = 0;
        fakePageBookshelf = isLightStore ? 201 : 102;
        fakePagePersonal = isLightStore ? 202 : 103;
        fakePageDiscover = 101;

        // Views are found and mHandler is created before setViews wires the pager and the bar to
        // them.
        getViews();
        initFields();

        // Only a fresh start initialises the bar; after recreation onRestoreInstanceState sets the
        // saved button instead.
        if (savedInstanceState == null) {
            mBookStoreBottomBar.initBtn();
        }

        setViews();
    }

    /**
     * Maps a pager position back to a page id. Position 0 and any unknown position give 0, and
     * position 3 gives 103 in either mode.
     */
    private int getFakePageFromPosition(int currentPosition) {

        int targetFakePage = 0;

        switch (currentPosition) {
            case 0:
                break;
            case 1:
                targetFakePage = isLightStore ? 201 : 101;
                break;
            case 2:
                targetFakePage = isLightStore ? 202 : 102;
                break;
            case 3:
                targetFakePage = 103;
                break;
        }

        return targetFakePage;
    }

    /**
     * Inverse of getFakePageFromPosition: 101 and 201 both give 1, 102 and 202 give 2, 103 gives
     * 3, and anything else gives 0. Discover's id therefore shares position 1 with the light-store
     * bookshelf.
     */
    private int getPositionByFakePage(int targetFakePage) {

        int position = 0;

        switch (targetFakePage) {
            case 0:
                break;
            case 201:
            case 101:
                position = 1;
                break;
            case 202:
            case 102:
                position = 2;
                break;
            case 103:
                position = 3;
                break;
        }

        return position;
    }

    private void initFields() {
        // Created on the main thread, so runnables posted to it run on the UI thread.
        mHandler = new Handler();

        stopDownloadFlag = false;
    }

    private void getViews() {
        mViewPager = (PrimaryPager) findViewById(R.id.pager_primary_fragment);
        mBookStoreBottomBar = (BookStoreBottomBar) findViewById(R.id.rl_bottom_bar);
    }

    private void setViews() {
        mPrimaryPagerListener = new PrimaryPagerListener();

        setListeners();
        setViewPager();
    }

    private void setListeners() {
        mViewPager.addOnPageChangeListener(mPrimaryPagerListener);

        mBookStoreBottomBar.setOnBottomBarClickListener(this);
    }

    private void setViewPager() {
        // With four pages, a limit of 3 keeps every tab page alive at once, so switching tabs does
        // not rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        primaryPagerAdapter = new AdapterPrimary(fragmentManager, isLightStore);

        // Runs before setAdapter, so the custom scroller is in place before any page change.
        initViewPagerScroll();

        mViewPager.setAdapter(primaryPagerAdapter);
        mViewPager.setPageTransformer(true, new PrimaryPagerTransformer());

        // ViewPager does not report onPageSelected for the initial item, so the first Recommend
        // selection is signalled here. It is deferred with post so fragments have a chance to
        // register their listeners first, and the null checks cover the case where they have not.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                if (mOnRecommendPageSelectedListener != null && curFakePage == fakePageRecommend) {

                    mOnRecommendPageSelectedListener.onRecommendPageSelected();
                    if (mOnBookshelfPageSelectedListener != null)
                        mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                }
            }
        });


    }

    // Swap the ViewPager's private scroller to control the page change duration
    private void initViewPagerScroll() {
        mScroller = new VVPPagerScroller(mViewPager.getContext());
        // If reflection fails, the stack trace is printed and the pager keeps its default
        // scroller, so mScrollDuration then has no effect.
        try {
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            mScrollerField.set(mViewPager, mScroller);
            // 400 ms is the normal swipe duration. onBottomBarClick drops it to 0 and
            // onPageSelected restores it.
            mScroller.mScrollDuration = 400;

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the series to open, stores a collection entry for it asynchronously, then switches
     * to the bookshelf tab. The switch is posted, so it runs after this call returns; the
     * bookshelf listener then receives the series id and payed value through
     * callPageSelectedListener.
     */
    public void freeClickInSeriesDetail(final int seriesId, final int seriesPayed, String seriesIdentifier, int companyId, String companyIdentifier) {
        openSeriesFlag = true;
        openSeriesId = seriesId;
        openSeriesPayed = seriesPayed;

        DatabaseWorker.addCollAsync(MyApplication.instance.member.id, seriesId, 2, companyId, companyIdentifier, seriesIdentifier);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                setPageToBS();
            }
        });
    }

    /**
     * Selects the bookshelf button, then moves the pager to the bookshelf position for the current
     * mode.
     */
    private void setPageToBS() {
        mBookStoreBottomBar.setBookshelf();
        mViewPager.setCurrentItem(getPositionByFakePage(fakePageBookshelf));
    }

    @Override
    public void onBottomBarClick(View v) {

        // A bar tap jumps straight to the target page without animation; onPageSelected sets the
        // duration back to 400 ms for swipes.
        mScroller.mScrollDuration = 0;

        DialogFragmentWorker.popLoginToTop(fragmentManager);

        setToTargetPage(v);
    }

    /**
     * Tapping the Recommend or Discover tab while it is already shown calls that fragment's
     * popToRec or popToDis instead of changing page. The same tap on Bookshelf or Personal does
     * nothing.
     */
    private void setToTargetPage(View v) {
        switch (v.getId()) {
            case R.id.btn_recommend:
                if (curFakePage == fakePageRecommend) {
                    RecommendFragment frag = getRecommendFragment();
                    if (frag != null) frag.popToRec();
                } else {
                    // The bar is updated before setCurrentItem, and onPageSelected sets it again
                    // once the page changes.
                    mBookStoreBottomBar.setRecommend();

                    mViewPager.setCurrentItem(getPositionByFakePage(fakePageRecommend));
                }
                break;
            case R.id.btn_discover:
                if (curFakePage == fakePageDiscover) {
                    DiscoverFragment frag = getDiscoverFragment();
                    if (frag != null) frag.popToDis();
                } else {
                    mBookStoreBottomBar.setDiscover();

                    mViewPager.setCurrentItem(getPositionByFakePage(fakePageDiscover));
                }
                break;
            case R.id.btn_bookshelf:
                if (curFakePage != fakePageBookshelf) {
                    mBookStoreBottomBar.setBookshelf();
                    mViewPager.setCurrentItem(getPositionByFakePage(fakePageBookshelf));
                }
                break;
            case R.id.btn_personal:
                if (curFakePage != fakePagePersonal) {
                    mBookStoreBottomBar.setPersonal();
                    mViewPager.setCurrentItem(getPositionByFakePage(fakePagePersonal));
                }
                break;
        }
    }

    /**
     * Discover data is refreshed only in the full store.
     */
    public void refreshPopDataFromDb() {
        if (!isLightStore) {
            DiscoverFragment f = getDiscoverFragment();
            if (f != null) f.refreshPopDataFromDb();
        }
    }

    public void refreshRecDataFromDb() {
        RecommendFragment f = getRecommendFragment();
        if (f != null) f.getRecDataFromDataFragment(true, false, false);
    }

    /**
     * Fetches the fragment at Recommend's position through the adapter's instantiateItem and casts
     * it. The cast assumes that position holds a RecommendFragment; the two getters below do the
     * same for Discover and Personal.
     */
    private RecommendFragment getRecommendFragment() {
        return (RecommendFragment) primaryPagerAdapter.instantiateItem(mViewPager, getPositionByFakePage(fakePageRecommend));
    }

    private DiscoverFragment getDiscoverFragment() {
        return (DiscoverFragment) primaryPagerAdapter.instantiateItem(mViewPager, getPositionByFakePage(fakePageDiscover));
    }

    private PersonalFragment getPersonalFragment() {
        return (PersonalFragment) primaryPagerAdapter.instantiateItem(mViewPager, getPositionByFakePage(fakePagePersonal));
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, the key drives tab navigation and quitting. Otherwise the
        // system back runs only when the login dialog is on top, and in any other back-stack state
        // the press is ignored.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount == 0) {
            whetherCheckQuit();
        } else {
            if (UITool.loginDialogIsTop(fragmentManager)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Lets the current tab consume the press first: when its pop method reports that it was not at
     * its top, check becomes false and no quit check follows. Bookshelf matches no branch, so on
     * that tab the quit check always runs.
     */
    private void whetherCheckQuit() {

        boolean check = true;

        if (curFakePage == fakePageRecommend) {
            RecommendFragment frag = getRecommendFragment();
            // A missing fragment leaves check true, so the quit check still runs.
            if (frag != null) {
                boolean isTop = frag.popRecFrag();
                if (!isTop) {
                    check = false;
                }
            }
        } else if (curFakePage == fakePageDiscover) {
            DiscoverFragment frag = getDiscoverFragment();
            if (frag != null) {
                boolean isTop = frag.popDisFrag();
                if (!isTop) {
                    check = false;
                }
            }
        } else if (curFakePage == fakePagePersonal) {
            PersonalFragment frag = getPersonalFragment();
            if (frag != null) {
                boolean isTop = frag.popChildFragment();
                if (!isTop) {
                    check = false;
                }
            }
        }

        if (check) {
            checkQuitTime();
        }
    }

    /**
     * Two presses within 2000 ms quit. Example: a first press at 10000 shows the toast and stores
     * 10000; a second at 11500 (gap 1500) finishes; one at 12500 instead (gap 2500) only shows the
     * toast again and restarts the window.
     */
    private void checkQuitTime() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - backKeyTouchTime > 2000) {
            showToast(R.string.primary_back_key);
            backKeyTouchTime = currentTime;
        } else {
            // Cleared so onDestroy stops all downloads when the user leaves.
            stopDownloadFlag = false;

            finish();
            super.onBackPressed();
        }
    }

    /**
     * Tab swiping is allowed on Bookshelf and Personal, and whenever the tab fragment is missing.
     * On Recommend or Discover it is allowed only while FragmentWorker.isTopOfRecDis reports that
     * fragment at its top.
     */
    private void checkPagerScroll(int currentFakePage) {
        Fragment frag = null;

        if (currentFakePage == fakePagePersonal || currentFakePage == fakePageBookshelf) {
            setPagerScroll(true);
        } else {
            if (currentFakePage == fakePageRecommend) {
                frag = getRecommendFragment();
            } else if (currentFakePage == fakePageDiscover) {
                frag = getDiscoverFragment();
            }

            if (frag != null) {
                if (FragmentWorker.isTopOfRecDis(frag)) {
                    setPagerScroll(true);
                } else {
                    setPagerScroll(false);
                }
            } else {
                setPagerScroll(true);
            }
        }
    }

    /**
     * Sets PrimaryPager's isCanScroll flag. checkPagerScroll recomputes it on every page
     * selection.
     */
    public void setPagerScroll(boolean canScroll) {
        mViewPager.isCanScroll = canScroll;
    }

    /**
     * Tells the fragments which tab is now shown. It takes the raw page id, so both bookshelf ids
     * (102, 201) and both personal ids (103, 202) are covered. The bookshelf and personal
     * listeners are called in every case, and the recommend and discover listeners only in their
     * own case.
     */
    private void callPageSelectedListener(int actualPage) {
        switch (actualPage) {
            case 0:
                mOnRecommendPageSelectedListener.onRecommendPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 101:
                mOnDiscoverPageSelectedListener.onDiscoverPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 102:
            case 201:

                // The id and payed value are passed either way; only the flag says whether a
                // series open was requested.
                if (openSeriesFlag) {
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(true, openSeriesId, openSeriesPayed);
                } else {
                    mOnBookshelfPageSelectedListener.onBookshelfPageSelected(false, openSeriesId, openSeriesPayed);
                }

                // Reset to flag false, id -1 and payed 1 so a later bookshelf visit does not
                // reopen the same series.
                setOpenSeriesParamDef();

                onPersonalPageSelectedListener.onPersonalPageNotSelected();
                break;
            case 103:
            case 202:
                onPersonalPageSelectedListener.onPersonalPageSelected();
                mOnBookshelfPageSelectedListener.onBookshelfPageNotSelected();
                break;
        }
    }

    private void setOpenSeriesParamDef() {
        openSeriesFlag = false;
        openSeriesId = -1;
        openSeriesPayed = 1;
    }

    /**
     * Each setter replaces any listener registered earlier.
     */
    public void setOnRecommendPageSelectedListener(OnRecommendPageSelectedListener mListener) {
        mOnRecommendPageSelectedListener = mListener;
    }

    public void setOnDiscoverPageSelectedListener(OnDiscoverPageSelectedListener mListener) {
        mOnDiscoverPageSelectedListener = mListener;
    }

    public void setOnBookshelfPageSelectedListener(OnBookshelfPageSelectedListener mListener) {
        mOnBookshelfPageSelectedListener = mListener;
    }

    /**
     * The only page listener; just onPageSelected does work, both for swipes and for
     * setCurrentItem calls made from the bottom bar.
     */
    class PrimaryPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Restores the animated duration that a bar tap set to 0.
            mScroller.mScrollDuration = 400;

            // Converts the position to an id for the current mode; for example, light-store
            // position 1 gives 201, which the bookshelf case handles.
            int targetFakePage = getFakePageFromPosition(position);

            switch (targetFakePage) {
                case 0:
                    mBookStoreBottomBar.setRecommend();
                    curFakePage = fakePageRecommend;
                    break;
                case 101:
                    mBookStoreBottomBar.setDiscover();
                    curFakePage = fakePageDiscover;
                    break;
                case 102:
                case 201:
                    mBookStoreBottomBar.setBookshelf();
                    curFakePage = fakePageBookshelf;
                    break;
                case 103:
                case 202:
                    mBookStoreBottomBar.setPersonal();
                    curFakePage = fakePagePersonal;
                    break;
            }

            // Swipe permission is updated before the fragments are notified, and both steps use
            // the raw id rather than curFakePage.
            checkPagerScroll(targetFakePage);
            callPageSelectedListener(targetFakePage);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

}
