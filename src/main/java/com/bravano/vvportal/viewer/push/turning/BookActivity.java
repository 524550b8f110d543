/*
 * Runs a page-turning book reader: a ViewPager with a custom transformer shows one page per
 * position in portrait or a two-page spread in landscape. Touch gestures, toolbar actions, menus,
 * search and in-page links all turn pages through one path, turnToPageByPageNo. That path either
 * moves the pager or refreshes the current position directly. Shared reading state such as the
 * current left and right page, zoom flag, bookmarks and page rectangle lives in the
 * ViewerBookState singleton and is read and written by most methods. On each page selection the
 * state is updated at once, but observer notification, bookmark icons, search highlights, the zoom
 * page and media are refreshed only after a 500 ms debounce. A local broadcast receiver reacts to
 * finished downloads for pages near the one shown.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.parent.PhoneScreenPortActivity;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.push.entity.SearchListItem;
import com.bravano.vvportal.viewer.push.entity.Text;
import com.bravano.vvportal.viewer.push.find.Find;
import com.bravano.vvportal.viewer.push.glrich.ViewerMenuBookmarkFragment;
import com.bravano.vvportal.viewer.push.glrich.ViewerMenuFragment;
import com.bravano.vvportal.viewer.push.glrich.ViewerMenuMenuFragment;
import com.bravano.vvportal.viewer.push.glrich.ViewerMenuThumbnailFragment;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerService;
import com.bravano.vvportal.viewer.push.parser.TextXMLParser;
import com.bravano.vvportal.viewer.push.turning.fragment.BookToolBarFragment;
import com.bravano.vvportal.viewer.push.turning.fragment.BookZoomFragment;
import com.bravano.vvportal.viewer.push.turning.fragment.ViewerDataFragment;
import com.bravano.vvportal.viewer.push.turning.fragment.ViewerSearchFragment;
import com.bravano.vvportal.viewer.push.turning.interfaces.LinkEventListener;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.push.view.CustomAudioInfoView;
import com.bravano.vvportal.viewer.push.view.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.push.view.ViewerBookPager;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements the callbacks of the pager, its transformer, the gesture view, the menu, toolbar,
 * search and zoom fragments and page links, so every UI component reports back to this one
 * activity.
 */
public class BookActivity extends PhoneScreenPortActivity implements BookPageTransformer.PageMoveListener, ViewPager.OnPageChangeListener,
        ViewerBookGestureDetectorView.ViewerBookGestureListener, ViewerMenuBookmarkFragment.OnBookmarkClickListener,
        ViewerMenuThumbnailFragment.OnThumbnailClickListener
        , ViewerMenuMenuFragment.OnViewerMenuClickListener, BookToolBarFragment.BookToolBarListener,
        ViewerSearchFragment.ViewerSearchListener, BookZoomFragment.BookZoomListener, LinkEventListener {
    /**
     * Passed to setOffscreenPageLimit, so the pager keeps one position on each side of the current
     * one built.
     */
    private final int CACHE_PAGE_LIMIT = 1;

    /**
     * Tags let the retained fragments be found again after the activity is recreated, so they are
     * not added a second time.
     */
    private static final String TAG_FRAG_VIEWER_DATA = "tag_frag_viewer_data";
    private static final String TAG_FRAG_VIEWER_ZOOM = "tag_frag_viewer_zoom";
    private static final String TAG_FRAG_VIEWER_TOOL_BAR = "tag_frag_viewer_tool_bar";

    /**
     * Main-thread handler used for the posted first jump and the debounced page refresh; onDestroy
     * drops every pending callback on it.
     */
    private Handler mHandler;
    protected MediaManagerInterface mediaManagerInterface;

    /**
     * Display width in pixels, used only to compute the gap to the right of the page for the
     * turning shadow.
     */
    private int windowWidth;

    private float shadowWidth;
    /**
     * Page rectangle copied from ViewerBookState in setViews; it positions the shadow and the
     * search highlight overlays and drives their zoom math.
     */
    private float pageX;
    private float pageY;
    private float pageW;
    private float pageH;
    /**
     * Distance from the page's right edge to the window's right edge, rounded up; subtracted from
     * the shadow translation while a page moves.
     */
    private float shadowTranslationRightMargin;

    /**
     * isCreate and isFirstCreate let pageSelectedRefreshView skip the first onPageSelected after a
     * restore from saved state.
     */
    private boolean isCreate;
    private boolean isFirstCreate;
    /**
     * Set on the first onPageMoving of a drag so the attachment layers are hidden once per move,
     * and cleared in onPageEndMove.
     */
    private boolean isHiddenAttach;

    /**
     * Read once in onCreate; true means positions hold two-page spreads, which changes page steps,
     * overlay layout and bookmark targets.
     */
    public boolean isLand;

    private View shadow;
    private RelativeLayout rlPageAttach;
    public FrameLayout rlMedia;
    private ImageView ivSearchLeft;
    private ImageView ivSearchRight;

    private ViewerBookGestureDetectorView gestureView;
    private ViewerBookPager viewerBookPager;
    private ViewerDataFragment dataFragment;
    private BookZoomFragment bookZoomFragment;
    private BookToolBarFragment bookToolBarFragment;

    /**
     * The pending debounced refresh; each new page selection cancels the previous one so only the
     * last selection is refreshed.
     */
    private Runnable lowTurnPageRunnable;
    public BookPageSelectedObserverManager bookPageSelectedObserverManager;

    private BookBaseReceiver bookBaseReceiver;

    private Find mFind;

    private CustomAudioInfoView audioInfoView;

    @Override
    protected void onDestroy() {
        // The receiver is removed and observers and queued callbacks dropped before
        // super.onDestroy, so a late broadcast or delayed refresh cannot reach views of a finished
        // activity.
        BroadcastTool.unregisterLocalReceiver(bookBaseReceiver);
        viewerBookPager = null;
        bookPageSelectedObserverManager.clearObserver();
        mHandler.removeCallbacksAndMessages(null);
        mediaManagerInterface.onDestroy();
        super.onDestroy();
    }

    /**
     * Called only from quitBook. It stops the media player service, clears media data, deletes the
     * cache directory, closes any open search view and stops this book's downloads. bookId is read
     * here before release() is called on the shared state.
     */
    private void clearResourceByQuitBook() {
        MediaManager.getInstance().changeAudioPlayMode(0);
        Intent intent = new Intent(MyApplication.instance, MediaPlayerService.class);
        MyApplication.instance.stopService(intent);

        mediaManagerInterface.clearDataSource();

        FileTool.deleteDir(getCacheDir());
        ViewerSearchFragment viewerSearchFragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_search");
        if (viewerSearchFragment != null) viewerSearchFragment.exitSearchView();

        DownloadManager.getInstance().stopDownloadWhileExitViewer(ViewerBookState.getInstance().bookId);
        ViewerBookState.getInstance().release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation request is made before super.onCreate and before any layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_activity_book_base);
        // Added first so the search and highlight code can reach the data fragment through
        // getViewerDataFragment.
        initViewerDataFrag();

        mediaManagerInterface = MediaManager.getInstance();

        initBookBaseReceiver();

        isLand = ViewerBookState.getInstance().isLandscape();
        bookPageSelectedObserverManager = new BookPageSelectedObserverManager();

        float pageWidth = ViewerBookState.getInstance().pdfWidth;
        // The finder is built with the PDF page width and later draws search hit rectangles into
        // the highlight bitmaps.
        mFind = new Find(pageWidth);

        mHandler = new Handler();

        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
        windowWidth = displayMetrics.widthPixels;

        // Must run before getViews and setViews: setViews reads leftPageNo and the page rectangle
        // written here.
        initBookDisplayData();

        getViews();

        setViews(savedInstanceState);
    }

    /**
     * The data fragment is added without a container view; an existing one found by tag is reused
     * so its data outlives recreation.
     */
    private void initViewerDataFrag() {
        dataFragment = (ViewerDataFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_DATA);
        if (dataFragment == null) {
            dataFragment = new ViewerDataFragment();
            fragmentManager.beginTransaction().add(dataFragment, TAG_FRAG_VIEWER_DATA).commit();
        }
    }

    /**
     * Lazily adds the data fragment if onCreate has not done so yet.
     */
    public ViewerDataFragment getViewerDataFragment() {
        if (dataFragment == null) initViewerDataFrag();

        return dataFragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pager is shown in onStart and hidden in onStop, so it is invisible while the
        // activity is stopped.
        viewerBookPager.setVisibility(View.VISIBLE);

        mediaManagerInterface.onStart();
    }

    @Override
    protected void onStop() {
        viewerBookPager.setVisibility(View.INVISIBLE);
        super.onStop();

        mediaManagerInterface.onStop();
    }

    /**
     * Turns lastReadPage into the left and right page numbers of the spread to show first and
     * stores the on-screen page rectangle computed from the PDF size.
     */
    protected void initBookDisplayData() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        int[] pageNoArray = BookUtil.getLeftRightPageNoByPageNo(isLand, viewerBookState.haveCover,
                viewerBookState.pageCounts, viewerBookState.lastReadPage);

        viewerBookState.leftPageNo = pageNoArray[0];
        viewerBookState.rightPageNo = pageNoArray[1];

        float[] pagePosition = BookUtil.getDisplayRect(viewerBookState.pdfWidth, viewerBookState.pdfHeight);

        viewerBookState.setPageRect(pagePosition);
    }

    /**
     * Looks up the views and adds the toolbar fragment only when no fragment with its tag survived
     * recreation.
     */
    private void getViews() {
        viewerBookPager = (ViewerBookPager) findViewById(R.id.vp_viewer_book);
        shadow = findViewById(R.id.iv_page_shadow);
        gestureView = (ViewerBookGestureDetectorView) findViewById(R.id.rl_viewer_gesture_view);
        rlPageAttach = (RelativeLayout) findViewById(R.id.rl_page_attach);
        ivSearchLeft = (ImageView) findViewById(R.id.iv_search_left);
        ivSearchRight = (ImageView) findViewById(R.id.iv_search_right);
        rlMedia = (FrameLayout) findViewById(R.id.rl_media);

        bookToolBarFragment = (BookToolBarFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_TOOL_BAR);
        if (bookToolBarFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            bookToolBarFragment = BookToolBarFragment.newInstance();
            fragmentTransaction.add(R.id.rl_tool_bar, bookToolBarFragment, TAG_FRAG_VIEWER_TOOL_BAR);
            fragmentTransaction.show(bookToolBarFragment).commit();
        }

        initAudioInfoView();
    }

    /**
     * Adds the audio info view as a child of the gesture view, hidden until a long press; for a
     * 1080 px wide screen its x is (1080 - 200) / 2 = 440.
     */
    private void initAudioInfoView() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        if (audioInfoView == null) audioInfoView = new CustomAudioInfoView(this);

        // center the 200px audio info view on the screen
        audioInfoView.setX((viewerBookState.screenWidth - 200f) / 2);
        audioInfoView.setY((viewerBookState.screenHeight - 200f) / 2);
        audioInfoView.setVisibility(View.INVISIBLE);
        gestureView.addView(audioInfoView);
    }

    /**
     * Restores zoom mode first: when ViewerBookState says zoom was on, the zoom fragment is shown
     * and the pager is disabled and hidden; otherwise the zoom fragment is added hidden.
     */
    private void setViews(Bundle savedInstanceState) {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();

        if (viewerBookState.isZoomState) {
            showBookZoomFragment();
            if (viewerBookPager != null) {
                viewerBookPager.setEnabled(false);
                viewerBookPager.setVisibility(View.INVISIBLE);
            }
        } else {
            hiddenBookZoomFragment();
        }

        // The adapter size is the position of the last page plus one; if the last page maps to
        // position 10, the pager has 11 positions.
        BookPagerAdapter bookPagerAdapter = new BookPagerAdapter((getFragmentManager()));
        int position = BookUtil.getPositionByPageNo(isLand, viewerBookState.haveCover,
                viewerBookState.pageCounts, viewerBookState.pageCounts);
        bookPagerAdapter.setPositionCount(position + 1);
        viewerBookPager.setAdapter(bookPagerAdapter);

        // The transformer reports drags back through onPageMoving and onPageEndMove, which drive
        // the shadow.
        BookPageTransformer bookPageTransformer = new BookPageTransformer();
        bookPageTransformer.registerPageMoveObserver(this);
        viewerBookPager.setPageTransformer(true, bookPageTransformer);

        viewerBookPager.setOffscreenPageLimit(CACHE_PAGE_LIMIT);
        viewerBookPager.addOnPageChangeListener(this);

        // isFirstCreate is true only for a fresh start, not when restoring from saved state.
        if (savedInstanceState != null) {
            isFirstCreate = false;
        } else {
            isFirstCreate = true;
        }
        isCreate = true;

        // Posted so the first jump runs after onCreate returns and the pager has its adapter,
        // instead of inside the creation pass.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                turnToPageByPageNo(viewerBookState.leftPageNo);
            }
        });

        // The shadow starts transparent and becomes visible only while a page is moving.
        shadow.setAlpha(0f);

        pageX = viewerBookState.pageX;
        pageY = viewerBookState.pageY;
        pageW = viewerBookState.pageW;
        pageH = viewerBookState.pageH;

        setShadowLP();
        setHighlightSearchLocation();
        gestureView.setViewerBookGestureListener(this);
    }

    private void initBookBaseReceiver() {
        bookBaseReceiver = new BookBaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.img.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.download.big.zip.over");

        BroadcastTool.registerLocalReceiver(bookBaseReceiver, filter);
    }

    /**
     * Matches the shadow to the page's height and vertical margins. With windowWidth 1080, pageX
     * 40 and pageW 1000.4, the right gap is ceil(39.6) = 40.
     */
    private void setShadowLP() {
        shadowWidth = getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams shadowLayoutParams = (RelativeLayout.LayoutParams) shadow.getLayoutParams();
        shadowLayoutParams.height = (int) pageH;
        shadowLayoutParams.topMargin = (int) pageY;
        shadowLayoutParams.bottomMargin = (int) pageY;
        shadowTranslationRightMargin = (float) Math.ceil(windowWidth - pageX - pageW);

        shadow.setLayoutParams(shadowLayoutParams);
    }

    /**
     * Places the highlight overlays over the page. In landscape the page rectangle is split into
     * halves, so pageX 40 and pageW 1000 give a left overlay at 40 and a right one at 540, each
     * 500 wide; portrait uses one full-page overlay.
     */
    private void setHighlightSearchLocation() {
        if (isLand) {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivSearchLeft.getLayoutParams();
            ivParamLeft.leftMargin = (int) pageX;
            ivParamLeft.topMargin = (int) pageY;
            ivParamLeft.width = (int) (pageW / 2);
            ivParamLeft.height = (int) pageH;
            ivSearchLeft.setLayoutParams(ivParamLeft);

            RelativeLayout.LayoutParams ivParamRight = (RelativeLayout.LayoutParams) ivSearchRight.getLayoutParams();
            ivParamRight.leftMargin = (int) (pageX + pageW / 2);
            ivParamRight.topMargin = (int) pageY;
            ivParamRight.width = (int) (pageW / 2);
            ivParamRight.height = (int) pageH;
            ivSearchRight.setLayoutParams(ivParamRight);
        } else {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivSearchLeft.getLayoutParams();
            ivParamLeft.leftMargin = (int) pageX;
            ivParamLeft.topMargin = (int) pageY;
            ivParamLeft.width = (int) pageW;
            ivParamLeft.height = (int) pageH;
            ivSearchLeft.setLayoutParams(ivParamLeft);
        }
    }

    /**
     * Called repeatedly during a turn. The shadow is moved by the page offset plus its own width
     * minus the right gap, and the attachment and media layers are hidden so they do not slide
     * with the page.
     */
    @Override
    public void onPageMoving(View view, float offset) {
        shadow.setAlpha(1f);
        shadow.setTranslationX(shadowWidth + offset - shadowTranslationRightMargin);

        if (!isHiddenAttach) {
            rlPageAttach.setVisibility(View.INVISIBLE);
            rlMedia.setVisibility(View.INVISIBLE);
            isHiddenAttach = true;
        }
    }

    /**
     * Restores the layers and hides the shadow when a turn ends; it also clears disablePager,
     * which turnToPageByPageNo sets before a programmatic turn.
     */
    @Override
    public void onPageEndMove() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        shadow.setAlpha(0f);
        rlPageAttach.setVisibility(View.VISIBLE);
        rlMedia.setVisibility(View.VISIBLE);
        isHiddenAttach = false;
        viewerBookState.disablePager = false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        pageSelectedRefreshView(position, true, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns early only when the call comes from onPageSelected while isCreate is set and
     * isFirstCreate is not, which is the first selection after a restore; that call just consumes
     * isCreate. Direct calls pass isPageSelected false and are never skipped.
     */
    private void pageSelectedRefreshView(int position, final boolean isPageSelected, final boolean isReloadPage) {
        if (!(isFirstCreate || !isPageSelected || !isCreate)) {
            isCreate = false;
            return;
        }

        final ViewerBookState viewerBookState = ViewerBookState.getInstance();

        isFirstCreate = false;
        isCreate = false;

        // The pager position is mapped back to the page numbers of its spread.
        int[] pageNoArray = BookUtil.getLeftRightPageNoByPosition(isLand, viewerBookState.haveCover, position);

        // Has to run before lastReadPage is overwritten below, because it compares the new spread
        // with the previous page.
        final boolean isTurnPageAction = checkIsTurnPageAction(pageNoArray);

        viewerBookState.leftPageNo = pageNoArray[0];
        viewerBookState.rightPageNo = pageNoArray[1];

        viewerBookState.lastReadPage = pageNoArray[0];
        // A page view is recorded for the left page of every refresh that passes the guard.
        StatisticWorker.viewPage(viewerBookState.bookId, viewerBookState.book.companyId, viewerBookState.leftPageNo
                , viewerBookState.serialNo, viewerBookState.isBuy);

        bookToolBarFragment.setNavigatorPageNum();

        // Old highlights and media links are removed at once so they do not stay over the new page
        // during the 500 ms delay.
        hiddenHighlightSearch();
        mediaManagerInterface.removeMediaLink();

        // Cancelling the previous runnable means fast repeated turns only refresh the page that is
        // shown once turning pauses for 500 ms.
        if (lowTurnPageRunnable != null) mHandler.removeCallbacks(lowTurnPageRunnable);

        lowTurnPageRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the observer registered under the new left page number is told it was
                // selected; isReloadPage asks it to reload its content.
                bookPageSelectedObserverManager.notifyObserverByPageNo(viewerBookState.leftPageNo, isReloadPage);
                refreshBookmarkIcon();
                showHighlightSearch();
                refreshZoomPage();
                refreshMedia(viewerBookState, isTurnPageAction);
            }
        };

        mHandler.postDelayed(lowTurnPageRunnable, 500);
    }

    /**
     * Prepares media for the shown spread on a new background thread. It uses the left page unless
     * BookUtil reports it invalid, then the right page, and it logs failures instead of letting
     * them end the thread.
     */
    private void refreshMedia(final ViewerBookState viewerBookState, final boolean isTurnPageAction) {
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean isLeftValid = BookUtil.checkValidPageNo(isLand,
                            viewerBookState.haveCover,
                            viewerBookState.pageCounts,
                            viewerBookState.leftPageNo);

                    int pageNo = isLeftValid ? viewerBookState.leftPageNo : viewerBookState.rightPageNo;
                    mediaManagerInterface.prepareChangePageMedia(pageNo, isLand, isTurnPageAction);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        }.start();
    }

    /**
     * Tells a real turn apart from a refresh of the same spread. In landscape with lastReadPage 4,
     * a new spread {4, 5} gives false and {6, 7} gives true; portrait compares only the left page.
     */
    private boolean checkIsTurnPageAction(int[] pageNoArray) {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        boolean isTurnPageAction = true;

        if (isLand) {
            if (viewerBookState.lastReadPage == pageNoArray[0] || viewerBookState.lastReadPage == pageNoArray[1]) {
                isTurnPageAction = false;
            }
        } else {
            if (viewerBookState.lastReadPage == pageNoArray[0]) {
                isTurnPageAction = false;
            }
        }

        return isTurnPageAction;
    }

    /**
     * Ignores page numbers that BookUtil rejects. When the target position is already current the
     * pager fires no onPageSelected, so the view is refreshed directly; otherwise the pager is
     * locked outside zoom until onPageEndMove clears the flag.
     */
    private void turnToPageByPageNo(int gotoPageNo) {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        boolean isValidPageNo = BookUtil.checkValidPageNo(isLand, viewerBookState.haveCover,
                viewerBookState.pageCounts, gotoPageNo);

        if (isValidPageNo) {
            int position = BookUtil.getPositionByPageNo(isLand, viewerBookState.haveCover,
                    viewerBookState.pageCounts, gotoPageNo);
            int currentPosition = viewerBookPager.getCurrentItem();
            if (currentPosition == position) {
                pageSelectedRefreshView(position, false, false);
            } else {
                if (!viewerBookState.isZoomState) {
                    viewerBookState.disablePager = true;
                }
                viewerBookPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onBookmarkClick(int leftPageNo) {
        changePageWhileMenuClick(leftPageNo);
    }

    @Override
    public void onThumbnailClick(int leftPageNo) {
        changePageWhileMenuClick(leftPageNo);
    }

    @Override
    public void onViewerMenuClick(int leftPageNo) {
        changePageWhileMenuClick(leftPageNo);
    }

    /**
     * Dismisses the menu dialog, allowing state loss so a dismiss after state saving does not
     * throw, then jumps to the chosen page.
     */
    public void changePageWhileMenuClick(int gotoPageNo) {
        ViewerMenuFragment viewerMenuFragment = (ViewerMenuFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_menu");
        if (viewerMenuFragment != null) viewerMenuFragment.dismissAllowingStateLoss();

        turnToPageByPageNo(gotoPageNo);
    }

    /**
     * Steps back one spread: two pages in landscape, one in portrait, so left page 6 goes to 4 or
     * 5. A step before the first page fails the validity check in turnToPageByPageNo and does
     * nothing.
     */
    @Override
    public void turnPageToPrevious() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        int gotoPageNo;
        if (isLand) {
            gotoPageNo = viewerBookState.leftPageNo - 2;
        } else {
            gotoPageNo = viewerBookState.leftPageNo - 1;
        }
        turnToPageByPageNo(gotoPageNo);
    }

    /**
     * Forward counterpart of turnPageToPrevious; a target past the last page is ignored in the
     * same way.
     */
    @Override
    public void turnPageToNext() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        int gotoPageNo;
        if (isLand) {
            gotoPageNo = viewerBookState.leftPageNo + 2;
        } else {
            gotoPageNo = viewerBookState.leftPageNo + 1;
        }
        turnToPageByPageNo(gotoPageNo);
    }

    @Override
    public void switchToolBar() {
        bookToolBarFragment.handleBtnSwitchToolClick();
    }

    /**
     * A touch-down reaches the zoom fragment if it exists and briefly shows the toolbar switch
     * button.
     */
    @Override
    public void onDownCallBack(float x, float y) {
        if (bookZoomFragment != null) bookZoomFragment.touchDown(x, y);
        if (bookToolBarFragment != null) bookToolBarFragment.showSwitchBtnAndDelayHidden();
    }

    @Override
    public void zoomDraggingCallBack(float distanceX, float distanceY) {
        if (bookZoomFragment != null) bookZoomFragment.dragging(distanceX, distanceY);
    }

    /**
     * Zoom mode is entered first, so the zoom fragment exists and shows the current page before it
     * receives the start point.
     */
    @Override
    public void startShowZoomCallBack(float midPointX, float midPointY) {
        switchNormalToZoom();
        if (bookZoomFragment != null) bookZoomFragment.startZoom(midPointX, midPointY);
    }

    @Override
    public void zoomingCallBack(float scaleFactor, float midPointX, float midPointY) {
        if (bookZoomFragment != null) bookZoomFragment.zooming(scaleFactor, midPointX, midPointY);
    }

    @Override
    public void endZoomCallBack() {
        if (bookZoomFragment != null) bookZoomFragment.endZoom();
    }

    /**
     * A double tap also enters zoom mode before passing the focus point on.
     */
    @Override
    public void doubleTapCallBack(float focusX, float focusY) {
        switchNormalToZoom();
        if (bookZoomFragment != null) bookZoomFragment.doubleTap(focusX, focusY);
    }

    /**
     * Lifting the finger ends any long-press audio adjustment and hides its view.
     */
    @Override
    public void onUpCallBack() {
        if (bookZoomFragment != null) bookZoomFragment.touchUp();
        hiddenAudioInfoView();
    }

    /**
     * A long press shows the audio control only if audio is playing; later moves call
     * onChangeAudioParamCallBack until the finger lifts.
     */
    @Override
    public void onLongPressCallBack(MotionEvent e) {
        showAudioInfoView(e.getX(), e.getY());
    }

    @Override
    public void onChangeAudioParamCallBack(float x, float y) {
        if (audioInfoView != null) audioInfoView.changeAudio(x, y);
    }

    /**
     * In zoom mode the zoom fragment decides if a confirm button was hit; otherwise the observer
     * of the current left page decides, and false is returned when none is registered.
     */
    @Override
    public boolean onCheckConfirmButton(float x, float y) {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        boolean isClickButton = false;
        if (viewerBookState.isZoomState) {
            if (bookZoomFragment != null) isClickButton = bookZoomFragment.checkInConfirmButtonRect(x, y);
        } else {
            isClickButton = bookPageSelectedObserverManager.checkClickConfirmButton(viewerBookState.leftPageNo, x, y);
        }
        return isClickButton;
    }

    /**
     * Does nothing if already zoomed. The pager is disabled and the shadow hidden, but the pager
     * stays visible, unlike the restore path in setViews.
     */
    private void switchNormalToZoom() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        if (!viewerBookState.isZoomState) {
            viewerBookState.isZoomState = true;
            showBookZoomFragment();
            refreshZoomPage();
            refreshBookmarkIcon();
            if (viewerBookPager != null) {
                viewerBookPager.setEnabled(false);
                shadow.setAlpha(0f);
            }
        }
    }

    private void refreshZoomPage() {
        if (bookZoomFragment != null) {
            bookZoomFragment.refreshZoomPage(ViewerBookState.getInstance().leftPageNo);
        }
    }

    /**
     * Clears zoom and the pager lock, hides the zoom fragment and gives the pager back its touch
     * input and visibility.
     */
    private void switchZoomToNormal() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        viewerBookState.isZoomState = false;
        viewerBookState.disablePager = false;
        hiddenBookZoomFragment();
        refreshBookmarkIcon();
        if (viewerBookPager != null) {
            viewerBookPager.setEnabled(true);
            viewerBookPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ensures the fragment exists first; if it was just added, the hide transaction is committed
     * after the add and so runs after it. Clearing its drawn rectangle avoids showing stale
     * content on the next zoom.
     */
    private void hiddenBookZoomFragment() {
        checkAddBookZoomFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(bookZoomFragment).commit();
        bookZoomFragment.clearDrawRectImage();
    }

    private void showBookZoomFragment() {
        checkAddBookZoomFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(bookZoomFragment).commit();
    }

    /**
     * Looks up the fragment by tag before creating one, so a recreated activity reuses the zoom
     * fragment restored by the fragment manager.
     */
    private void checkAddBookZoomFragment() {
        if (bookZoomFragment == null) {
            bookZoomFragment = (BookZoomFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_ZOOM);
            if (bookZoomFragment == null) {
                bookZoomFragment = BookZoomFragment.newInstance();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.rl_viewer_page_zoom, bookZoomFragment, TAG_FRAG_VIEWER_ZOOM);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * The audio view is shown and the shared flag set only while the media player reports audio
     * playing.
     */
    private void showAudioInfoView(float x, float y) {
        if (MediaPlayerModel.getInstance().getAudioPlaying()) {
            if (audioInfoView != null) {
                audioInfoView.startChange(x, y);
                audioInfoView.setVisibility(View.VISIBLE);
            }
            ViewerBookState.getInstance().isShowAudioControl = true;
        }
    }

    private void hiddenAudioInfoView() {
        if (audioInfoView != null) {
            audioInfoView.endChange();
            audioInfoView.setVisibility(View.INVISIBLE);
        }
        ViewerBookState.getInstance().isShowAudioControl = false;
    }

    /**
     * The toolbar hands over its audio buttons so the media manager can bind them together with
     * the media layer container.
     */
    @Override
    public void onAudioControlButtonCallback(ImageButton imageMusicBtn, ImageButton linkMusicBtn, ImageButton pageBgmBtn) {
        mediaManagerInterface.init(this, rlMedia, imageMusicBtn, linkMusicBtn, pageBgmBtn);
    }

    @Override
    public void onQuitBookButtonClick() {
        quitBook();
    }

    /**
     * Order matters: the close statistic uses lastReadPage and bookId before
     * clearResourceByQuitBook releases the state. inViewerBookId is reset to -1.
     * super.onBackPressed is called directly, skipping this class's onBackPressed, so the toolbar
     * and back-stack checks do not run again.
     */
    private void quitBook() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();

        StatisticWorker.openCloseBook(false, viewerBookState.bookId, viewerBookState.book.companyId
                , viewerBookState.lastReadPage, viewerBookState.serialNo, viewerBookState.isBuy);

        MyApplication.instance.inViewer = false;
        MyApplication.instance.inViewerBookId = -1;

        clearResourceByQuitBook();

        sendQuitViewerBroadcast();

        finish();

        super.onBackPressed();
    }

    /**
     * In landscape the bookmark goes on the right page if it is a valid content page, otherwise on
     * the left page; portrait always uses the left page.
     */
    @Override
    public void onSwitchBookMark() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();

        if (isLand) {
            boolean isValidPage = BookUtil.checkContentValidPage(
                    isLand,
                    viewerBookState.haveCover,
                    viewerBookState.pageCounts,
                    viewerBookState.rightPageNo,
                    viewerBookState.shidu);

            if (isValidPage) {
                switchPageBookMark(viewerBookState.rightPageNo);
            } else {
                switchPageBookMark(viewerBookState.leftPageNo);
            }
        } else {
            switchPageBookMark(viewerBookState.leftPageNo);
        }
    }

    /**
     * Toggles the bookmark on a valid content page and does nothing otherwise. It updates the page
     * icon, the toolbar button, the in-memory list, the stored bookmark and statistics, which get
     * action code 1 for a removal and 2 for an addition.
     */
    private void switchPageBookMark(int whichPage) {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        boolean isValidPage = BookUtil.checkContentValidPage(isLand, viewerBookState.haveCover
                , viewerBookState.pageCounts, whichPage, viewerBookState.shidu);

        if (isValidPage) {
            if (viewerBookState.bookmarks.contains(whichPage)) {
                switchBookmarkIcon(viewerBookState.leftPageNo, whichPage, false);
                bookToolBarFragment.setBtnBookMarkImage(false);

                // The Integer cast makes this remove the page number as a value.
                viewerBookState.bookmarks.remove((Integer) whichPage);
                BookViewerWorker.getInstance().deleteMemberBookmarkByBookId(whichPage, viewerBookState.bookId, viewerBookState.userId);
                StatisticWorker.bookmarkAction(viewerBookState.bookId, viewerBookState.book.companyId, whichPage
                        , viewerBookState.serialNo, 1);
            } else {
                switchBookmarkIcon(viewerBookState.leftPageNo, whichPage, true);
                bookToolBarFragment.setBtnBookMarkImage(true);

                viewerBookState.bookmarks.add((Integer) whichPage);
                BookViewerWorker.getInstance().insertMemberBookmark(whichPage, viewerBookState.bookId, viewerBookState.userId);
                StatisticWorker.bookmarkAction(viewerBookState.bookId, viewerBookState.book.companyId, whichPage
                        , viewerBookState.serialNo, 2);
            }
        }
    }

    /**
     * Picks the same page as onSwitchBookMark and sets the toolbar button from that page's
     * bookmark state.
     */
    public void refreshBookmarkIcon() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        boolean hasBookmark = false;
        if (isLand) {
            boolean isValidPage = BookUtil.checkContentValidPage(isLand, viewerBookState.haveCover
                    , viewerBookState.pageCounts, viewerBookState.rightPageNo, viewerBookState.shidu);
            if (isValidPage) {
                hasBookmark = refreshPageBookmark(viewerBookState.rightPageNo);
            } else {
                hasBookmark = refreshPageBookmark(viewerBookState.leftPageNo);
            }
        } else {
            hasBookmark = refreshPageBookmark(viewerBookState.leftPageNo);
        }
        bookToolBarFragment.setBtnBookMarkImage(hasBookmark);
    }

    /**
     * Shows the icon only for a valid content page that is in the bookmark list; otherwise it
     * hides it, and it returns whether it was shown.
     */
    private boolean refreshPageBookmark(int whichPage) {
        boolean hasBookmark = false;
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        boolean isValidPage = BookUtil.checkContentValidPage(isLand, viewerBookState.haveCover
                , viewerBookState.pageCounts, whichPage, viewerBookState.shidu);
        if (isValidPage && viewerBookState.bookmarks.contains(whichPage)) {
            switchBookmarkIcon(viewerBookState.leftPageNo, whichPage, true);
            hasBookmark = true;
        } else {
            switchBookmarkIcon(viewerBookState.leftPageNo, whichPage, false);
        }
        return hasBookmark;
    }

    /**
     * Forwards to the observer of the spread starting at leftPageNo, which may hold the right page
     * as whichPage.
     */
    public void switchBookmarkIcon(int leftPageNo, int whichPage, boolean hasBookmark) {
        bookPageSelectedObserverManager.changePageBookmarkVisible(leftPageNo, whichPage, hasBookmark);
    }

    /**
     * Refreshes the current spread without moving the pager and with isReloadPage true, so its
     * observer reloads its content.
     */
    @Override
    public void onRefreshCurrentPage() {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        int position = BookUtil.getPositionByPageNo(isLand, viewerBookState.haveCover,
                viewerBookState.pageCounts, viewerBookState.leftPageNo);
        pageSelectedRefreshView(position, false, true);
    }

    /**
     * Rebuilds the adapter from the current pageCounts and jumps back to the left page, because a
     * new adapter resets the pager's position.
     */
    @Override
    public void onRefreshViewPager() {
        if (viewerBookPager != null) {
            ViewerBookState viewerBookState = ViewerBookState.getInstance();
            int position = BookUtil.getPositionByPageNo(isLand, viewerBookState.haveCover,
                    viewerBookState.pageCounts, viewerBookState.pageCounts);
            BookPagerAdapter bookPagerAdapter = new BookPagerAdapter((getFragmentManager()));
            bookPagerAdapter.setPositionCount(position + 1);
            viewerBookPager.setAdapter(bookPagerAdapter);
            turnToPageByPageNo(viewerBookState.leftPageNo);
        }
    }

    public void switchAudioInfo(boolean isVisible) {
        bookToolBarFragment.switchAudioInfoVisible(isVisible);
    }

    @Override
    public void onHiddenHighlightSearch() {
        hiddenHighlightSearch();
    }

    @Override
    public void onTurnPage(int gotoPageNo) {
        turnToPageByPageNo(gotoPageNo);
    }

    /**
     * Hides and clears both overlays in landscape, only the single overlay in portrait.
     */
    public void hiddenHighlightSearch() {
        if (isLand) {
            hiddenHighlightImageView(ivSearchLeft);
            hiddenHighlightImageView(ivSearchRight);
        } else {
            hiddenHighlightImageView(ivSearchLeft);
        }
    }

    private void hiddenHighlightImageView(ImageView ivSearch) {
        if (ivSearch != null) {
            ivSearch.setVisibility(View.INVISIBLE);
            BookUtil.clearImageView(ivSearch);
        }
    }

    /**
     * The user's selected search hit is passed on so it can be drawn apart from the other hits on
     * its page. In zoom mode the current scale and translation are applied again so the overlays
     * match the zoomed page.
     */
    private void showHighlightSearch() {
        SearchListItem selectText = getViewerDataFragment().getUserSelectText();

        ViewerBookState viewerBookState = ViewerBookState.getInstance();
        if (isLand) {
            showHighlightImageView(ivSearchLeft, viewerBookState.leftPageNo, selectText);
            showHighlightImageView(ivSearchRight, viewerBookState.rightPageNo, selectText);
        } else {
            showHighlightImageView(ivSearchLeft, viewerBookState.leftPageNo, selectText);
        }

        if (viewerBookState.isZoomState)
            changeSearchPageScale(viewerBookState.zoomScale, viewerBookState.zoomTranslationX, viewerBookState.zoomTranslationY);
    }

    /**
     * Draws search hits for one page into its overlay. The overlay's bitmap is reused when
     * present; otherwise an ARGB_4444 bitmap of half the page width in landscape or the full width
     * in portrait is created. The bitmap is erased to transparent before each draw, and selected
     * indices are used only when the selection is on this page.
     */
    private void showHighlightImageView(ImageView ivSearch, int whichPage, SearchListItem selectText) {
        if (ivSearch != null) {
            Text tmpText = getDrawTextByPageNo(whichPage);
            if (tmpText != null && tmpText.getPageNo() == whichPage) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ivSearch.getDrawable();
                Bitmap searchBitmap = null;
                if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null) {
                    int wordBitmapWidth;
                    int wordBitmapHeight;
                    if (isLand) {
                        wordBitmapWidth = (int) (pageW / 2);
                        wordBitmapHeight = (int) (pageH);
                    } else {
                        wordBitmapWidth = (int) (pageW);
                        wordBitmapHeight = (int) (pageH);
                    }
                    searchBitmap = Bitmap.createBitmap(wordBitmapWidth, wordBitmapHeight, Bitmap.Config.ARGB_4444);
                } else {
                    searchBitmap = bitmapDrawable.getBitmap();
                }
                ArrayList<Integer> selectCoordinateIndexArray = null;
                if (selectText != null && selectText.getPageNo() == whichPage) {
                    selectCoordinateIndexArray = selectText.getSelectIndexArray();
                }
                searchBitmap.eraseColor(Color.argb(0, 0, 0, 0));
                searchBitmap = mFind.drawFindCoordinate(searchBitmap, tmpText, selectCoordinateIndexArray);
                ivSearch.setImageBitmap(searchBitmap);
                ivSearch.setVisibility(View.VISIBLE);
            } else {
                // No hits for this page: the existing bitmap is erased rather than released, so it
                // can be reused later.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ivSearch.getDrawable();
                if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                    bitmapDrawable.getBitmap().eraseColor(Color.argb(0, 0, 0, 0));
                }
                ivSearch.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns null when storage is not mounted, or when shidu is set and the page equals
     * bookFreePages. Otherwise it parses the page's decrypted search XML, limited to that page's
     * entry in the data fragment's result map.
     */
    public Text getDrawTextByPageNo(int whichPage) {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();

        File searchFile;
        try {
            searchFile = FileTool.getSearchXmlFile(viewerBookState.bookId, whichPage);
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
            return null;
        }

        InputStream inputStream = FileCache.decryptXml(searchFile);
        TextXMLParser parser = new TextXMLParser();
        Text tmpText;

        if (viewerBookState.shidu && viewerBookState.bookFreePages == whichPage) {
            tmpText = null;
        } else {
            tmpText = parser.getSearchTextRects(inputStream,
                    (ArrayList) getViewerDataFragment().getResultSiteList().get(Integer.valueOf(whichPage)),
                    whichPage);
        }
        return tmpText;
    }

    @Override
    public void onSwitchZoomToNormal() {
        switchZoomToNormal();
    }

    /**
     * Keeps the search overlays and the media layer in step with the zoom fragment's scale and
     * offset.
     */
    @Override
    public void onChangePageScale(float scale, final float currTransX, final float currTransY) {
        changeSearchPageScale(scale, currTransX, currTransY);
        mediaManagerInterface.changeMediaPageScale(scale, currTransX, currTransY);
    }

    @Override
    public void onChangePageTranslate(float currTransX, float currTransY) {
        changeSearchPageTranslate(currTransX, currTransY);
        mediaManagerInterface.changeMediaPageTranslate(currTransX, currTransY);
    }

    /**
     * Scrolls the attachment layer by the zoom offset plus the page origin; a translation of (100,
     * 50) with pageX 40 and pageY 60 scrolls to (140, 110).
     */
    public void changeSearchPageTranslate(float currTransX, float currTransY) {
        ViewerBookState viewerBookState = ViewerBookState.getInstance();

        float translateX = currTransX + viewerBookState.pageX;
        float translateY = currTransY + viewerBookState.pageY;

        rlPageAttach.scrollTo((int) translateX, (int) translateY);
    }

    /**
     * Scales overlays about their top-left corner. In landscape the right half is shifted by its
     * distance from the page left edge times (scale - 1) so the halves stay joined: with pageX 40,
     * leftMargin 540 and scale 2 it moves 500, starting at 1040 where the doubled left half ends.
     */
    public void changeSearchPageScale(float scale, float currTransX, float currTransY) {
        if (isLand) {
            ivSearchLeft.setPivotX(0);
            ivSearchLeft.setPivotY(0);
            ivSearchLeft.setScaleX(scale);
            ivSearchLeft.setScaleY(scale);

            ivSearchRight.setPivotY(0);
            ivSearchRight.setPivotX(0);
            ivSearchRight.setScaleX(scale);
            ivSearchRight.setScaleY(scale);

            RelativeLayout.LayoutParams ivSearchRightLayoutParams = (RelativeLayout.LayoutParams) ivSearchRight.getLayoutParams();
            ivSearchRight.setTranslationX((ivSearchRightLayoutParams.leftMargin - pageX) * (scale - 1));
        } else {
            ivSearchLeft.setPivotX(0);
            ivSearchLeft.setPivotY(0);
            ivSearchLeft.setScaleX(scale);
            ivSearchLeft.setScaleY(scale);
        }

        // The translation is cut to whole pixels before scrolling.
        changeSearchPageTranslate((int) currTransX, (int) currTransY);
    }

    /**
     * The link target is a page number; a non-numeric value is logged and ignored.
     */
    @Override
    public void onLinkToPage(String linkTo) {
        if (!TextUtils.isEmpty(linkTo)) {
            try {
                int gotoPageNo = Integer.parseInt(linkTo);
                turnToPageByPageNo(gotoPageNo);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLinkToUrl(String linkTo) {
        if (!TextUtils.isEmpty(linkTo)) {
            openUrl(linkTo);
        }
    }

    /**
     * The target must split into exactly two non-empty parts on the separator, a numeric service
     * id and then a URL; for "12" followed by the separator and "page", the id is 12. Any other
     * form is ignored.
     */
    @Override
    public void onLinkToService(String linkTo) {
        if (!TextUtils.isEmpty(linkTo)) {
            String[] tempArray = linkTo.split("&qiuheti&");
            if (tempArray.length == 2) {
                try {
                    if (!TextUtils.isEmpty(tempArray[0]) && !TextUtils.isEmpty(tempArray[1])) {
                        int serviceId = Integer.parseInt(tempArray[0]);
                        String serviceUrl = tempArray[1];
                        openServiceActivity(serviceUrl, serviceId);
                    }
                } catch (NumberFormatException e) {
                    LogTool.error(e);
                }
            }
        }
    }

    public void onMenuHide() {
        bookToolBarFragment.onMenuHide();
    }

    /**
     * The hardware menu key toggles the toolbar and is consumed; other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                bookToolBarFragment.handleBtnSwitchToolClick();
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * With an empty back stack, back hides the toolbar or quits the book. With entries, back is
     * passed on only when the login dialog is on top and is otherwise swallowed.
     */
    @Override
    public void onBackPressed() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            whetherQuit();
        } else if (UITool.loginDialogIsTop(fragmentManager)) {
            super.onBackPressed();
        }
    }

    /**
     * A visible toolbar is hidden by the first back press; the book quits only when it is already
     * hidden.
     */
    private void whetherQuit() {
        if (ViewerBookState.getInstance().toolBarVisible) {
            bookToolBarFragment.handleBtnSwitchToolClick();
        } else {
            quitBook();
        }
    }

    /**
     * Maps a spread's left page number to the page view that shows it; put replaces any earlier
     * entry with the same number, and calls for an unregistered number do nothing.
     */
    public class BookPageSelectedObserverManager {
        private SparseArray<BookPageSelectedObserver> pages = new SparseArray<>();

        public void clearObserver() {
            pages.clear();
        }

        public void registerObserver(int leftNo, BookPageSelectedObserver observer) {
            pages.put(leftNo, observer);
        }

        public void unregisterObserver(int leftNo) {
            pages.remove(leftNo);
        }

        public void notifyObserverByPageNo(int leftNo, boolean isReloadPage) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftNo);
            if (bookPageSelectedObserver != null) bookPageSelectedObserver.onBookPageSelected(isReloadPage);
        }

        public boolean checkClickConfirmButton(int leftNo, float x, float y) {
            boolean isClick = false;
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftNo);
            if (bookPageSelectedObserver != null) isClick = bookPageSelectedObserver.checkClickConfirmButton(x, y);
            return isClick;
        }

        public void changePageBookmarkVisible(int leftPageNo, int whichPage, boolean hasBookmark) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftPageNo);
            if (bookPageSelectedObserver != null)
                bookPageSelectedObserver.changePageBookmarkVisible(whichPage, hasBookmark);
        }

        public void checkPdfJump(int leftPageNo) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftPageNo);
            if (bookPageSelectedObserver != null) bookPageSelectedObserver.checkPdfJump();
        }

        public void pdfJumpCompleteShowPage(int leftPageNo) {
            BookPageSelectedObserver bookPageSelectedObserver = pages.get(leftPageNo);
            if (bookPageSelectedObserver != null) bookPageSelectedObserver.pdfJumpCompleteShowPage();
        }
    }

    /**
     * Implemented by page views that register under their left page number to receive selection,
     * bookmark, button hit-test and download events.
     */
    public interface BookPageSelectedObserver {
        void onBookPageSelected(boolean isReloadPage);

        boolean checkClickConfirmButton(float x, float y);

        void changePageBookmarkVisible(int whichPage, boolean hasBookmark);

        void checkPdfJump();

        void pdfJumpCompleteShowPage();
    }

    /**
     * Handles the three download actions registered in initBookBaseReceiver. A finished PDF
     * download is shown only if its page lies within leftPageNo - 2 to leftPageNo + 3, so left
     * page 10 reacts to pages 8 to 13. The page is mapped to its spread's left number and media is
     * prepared again. A finished archive makes the current page check for its PDF, and a finished
     * image refreshes a link image only when its page is on screen.
     */
    class BookBaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ViewerBookState viewerBookState = ViewerBookState.getInstance();
            String action = intent.getAction();
            if ("com.bravano.vvportal.viewer.download.pdf.jump.over".equals(action)) {
                int jumpPageNo = intent.getIntExtra("jumpPageNo", -1);
                if (viewerBookState.leftPageNo - 2 <= jumpPageNo && jumpPageNo <= viewerBookState.leftPageNo + 3) {
                    int[] pageNoArray = BookUtil.getLeftRightPageNoByPageNo(BookActivity.this.isLand,
                            viewerBookState.haveCover, viewerBookState.pageCounts, jumpPageNo);
                    int leftNo = pageNoArray[0];
                    bookPageSelectedObserverManager.pdfJumpCompleteShowPage(leftNo);
                    refreshMedia(viewerBookState, false);
                }
            } else if ("com.bravano.vvportal.viewer.download.big.zip.over".equals(action)) {
                bookPageSelectedObserverManager.checkPdfJump(viewerBookState.leftPageNo);
            } else if ("com.bravano.vvportal.viewer.download.img.jump.over".equals(action)) {
                int jumpPageNo = intent.getIntExtra("jumpPageNo", -1);
                int jumpMediaId = intent.getIntExtra("jumpMediaId", -1);
                if (BookUtil.checkShowPage(isLand, viewerBookState.leftPageNo, viewerBookState.rightPageNo, jumpPageNo)) {
                    mediaManagerInterface.refreshLinkImageByMediaIdPageNo(jumpMediaId, jumpPageNo);
                }
            }
        }
    }
}
