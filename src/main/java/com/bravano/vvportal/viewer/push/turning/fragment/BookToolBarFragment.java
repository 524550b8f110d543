/*
 * Draws the book viewer's header and footer toolbars, slides them in and out, and routes their
 * buttons to menu, search, bookmark, share, paint, login and purchase actions. Visibility flags
 * and book data live in the shared ViewerBookState, so a newly created view restores the bars from
 * those flags, and the click handlers write the flags back. The hosting BookActivity is cast on
 * attach and also serves as the BookToolBarListener that receives bookmark, quit, refresh and
 * audio-button callbacks. A Handler with delayed messages auto-hides the audio info strip and the
 * toggle button. Local broadcasts start login or buying and report their success, and a login
 * success reloads the book in a LoginBizTask before the trial-reading state is lifted.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.glrich.ViewerAnimationTool;
import com.bravano.vvportal.viewer.push.glrich.ViewerMenuFragment;
import com.bravano.vvportal.viewer.push.paint.PaintActivity;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.turning.interfaces.TurnPageByPageNoListener;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

/**
 * Implements the touch listener only to swallow touches on the two bars, and one click listener
 * serves every button by switching on the view id.
 */
public class BookToolBarFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Message codes for mHandler; HandlerCallback switches on msg.what, so each delayed action
     * needs a distinct value.
     */
    private final int ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE = 1;
    private final int ACTION_SWITCH_BUTTON_DELAY_HIDDEN = 2;

    /**
     * Timings in milliseconds: the audio strip stays 3 s after it is shown and slides in 0.5 s,
     * the bars slide in 0.2 s, and the toggle button hides 5 s after its last show.
     */
    private final long AUDIO_INFO_DELAY_TIME = 3000L;
    private final long AUDIO_INFO_ANIMATION_TIME = 500L;
    private final long TOOL_BAR_ANIMATION_TIME = 200L;
    private final long SWITCH_BUTTON_HIDDEN_DELAY_TIME = 5000L;

    /**
     * label fragment标记
     */
    public final static String TAG_FRAG_VIEWER_MENU = "tag_frag_viewer_menu";
    public final static String TAG_FRAG_VIEWER_SEARCH = "tag_frag_viewer_search";

    /**
     * Per-instance request tag, built from the clock on first creation and restored from saved
     * state so a recreated fragment keeps the same tag.
     */
    public String VOLLEY_TAG;

    public ImageButton btnPageImageMusic;
    public ImageButton btnPageLinkMusic;
    public ImageButton btnPageBgm;
    private RelativeLayout rlHeaderBar;
    private RelativeLayout rlAudioDownloadInfo;
    protected ImageButton btnSearch;
    protected TextView mPageNumberView;//底部页码
    protected TextView mBookNameView;//顶部标题
    protected ImageView btnLogin;
    protected ImageView btnBuy;
    protected ImageView btnQuit;

    protected ImageView btnSwitchTool;
    protected ImageView btnFooterMenu;
    protected ImageView btnFooterMore;
    protected ImageView btnBookMark;
    protected ImageView btnShare;
    protected ImageView btnPaint;
    private RelativeLayout rlFooterBar;
    private RelativeLayout rlFooterMore;

    /**
     * Taken from the activity in onCreateView; the menu and search fragments are looked up and
     * added through it by tag.
     */
    private FragmentManager fragmentManager;

    /**
     * Assigned to the host activity in setListeners, so callbacks made before that call still see
     * null.
     */
    private BookToolBarListener bookToolBarListener;
    private BookActivity mActivity;
    private ViewerBookState bookState;

    /**
     * Copied from the activity; selects the two-page spread format in setNavigatorPageNum.
     */
    private boolean isLand;

    /**
     * Created in onCreateView before any delayed message is posted; its callback runs the
     * auto-hide steps.
     */
    private Handler mHandler;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so each view lifetime holds
     * exactly one registration.
     */
    private UserLoginAndBuyBookReceiver loginAndBuyReceiver;

    public static BookToolBarFragment newInstance() {
        return new BookToolBarFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one initVolleyTag reads back.
        super.onSaveInstanceState(outState);
        // 保存volley tag
        outState.putString("key_frag_volley_tag", VOLLEY_TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the fragment is attached to any activity other than BookActivity.
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; without it a recreated view would register
        // a second receiver and handle each broadcast twice.
        super.onDestroyView();

        // unregister broadcast
        BroadcastTool.unregisterLocalReceiver(loginAndBuyReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_tool_bar, container, false);

        bookState = ViewerBookState.getInstance();

        fragmentManager = mActivity.fragmentManager;

        isLand = mActivity.isLand;

        // create a handler
        mHandler = new Handler(new HandlerCallback());

        // get views
        getViews(v);

        // init volley tag
        initVolleyTag(savedInstanceState);

        // init broadcast receiver
        initLoginAndBuyReceiver();

        // set listeners
        setListeners();

        // init tool bar visible
        initToolBarVisible();

        // swtich btn visible and delay hidden
        showSwitchBtnAndDelayHidden();

        // 设置工具条顶部书名
        mBookNameView.setText(bookState.book.name);

        // 音频控制栏播放回调
        if (bookToolBarListener != null) {
            bookToolBarListener.onAudioControlButtonCallback(btnPageImageMusic, btnPageLinkMusic, btnPageBgm);
        }

        return v;
    }

    /**
     * Casts must match the widget types in viewer_fragment_tool_bar, or a ClassCastException is
     * thrown here.
     */
    protected void getViews(View v) {
        btnSwitchTool = (ImageView) v.findViewById(R.id.btn_switch_tool);
        btnPageImageMusic = (ImageButton) v.findViewById(R.id.btn_page_image_music);
        btnPageLinkMusic = (ImageButton) v.findViewById(R.id.btn_page_link_music);
        btnPageBgm = (ImageButton) v.findViewById(R.id.btn_page_bgm);
        btnSearch = (ImageButton) v.findViewById(R.id.btn_search);
        btnQuit = (ImageView) v.findViewById(R.id.btn_quit);
        btnLogin = (ImageView) v.findViewById(R.id.btn_login);
        btnBuy = (ImageView) v.findViewById(R.id.btn_buy);

        rlFooterBar = (RelativeLayout) v.findViewById(R.id.rl_footer_bar);
        btnFooterMenu = (ImageView) v.findViewById(R.id.btn_footer_menu);
        btnFooterMore = (ImageView) v.findViewById(R.id.btn_footer_more);
        rlFooterMore = (RelativeLayout) v.findViewById(R.id.rl_footer_more_bar);
        btnBookMark = (ImageView) v.findViewById(R.id.btn_footer_bookmark);
        btnShare = (ImageView) v.findViewById(R.id.btn_footer_share);
        btnPaint = (ImageView) v.findViewById(R.id.btn_footer_paint);

        rlHeaderBar = (RelativeLayout) v.findViewById(R.id.rl_header_bar);
        mPageNumberView = (TextView) v.findViewById(R.id.pageNumber);
        mBookNameView = (TextView) v.findViewById(R.id.bookName);

        rlAudioDownloadInfo = (RelativeLayout) v.findViewById(R.id.rl_audio_download_info);
    }

    /**
     * Share is hidden for app types 1, 2 and 4. Login shows only in trial reading (shidu) when
     * charge is 2, and buy only in trial when charge is 3; for example shidu with charge 3 hides
     * login and leaves buy clickable. INVISIBLE keeps the buttons' layout space.
     */
    protected void setListeners() {
        rlFooterBar.setOnTouchListener(this);
        rlHeaderBar.setOnTouchListener(this);

        btnQuit.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

        btnSwitchTool.setOnClickListener(this);
        btnFooterMenu.setOnClickListener(this);
        btnFooterMore.setOnClickListener(this);
        btnBookMark.setOnClickListener(this);
        btnPaint.setOnClickListener(this);

        if (MyApplication.instance.appInfo.appType == 1
                || MyApplication.instance.appInfo.appType == 2
                || MyApplication.instance.appInfo.appType == 4) {
            btnShare.setVisibility(View.INVISIBLE);
        } else {
            btnShare.setOnClickListener(this);
        }

        if (bookState.shidu && bookState.book.charge == 2) {
            btnLogin.setOnClickListener(this);
        } else {
            btnLogin.setVisibility(View.INVISIBLE);
        }

        if (bookState.shidu && bookState.book.charge == 3) {
            btnBuy.setOnClickListener(this);
        } else {
            btnBuy.setVisibility(View.INVISIBLE);
        }

        setBookToolBarListener(mActivity);
    }

    private void setBookToolBarListener(BookToolBarListener listener) {
        bookToolBarListener = listener;
    }

    /**
     * A fresh tag looks like "tag_viewer_act" followed by the current epoch milliseconds; after
     * recreation the saved value is reused instead.
     */
    private void initVolleyTag(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            VOLLEY_TAG = "tag_viewer_act" + System.currentTimeMillis();
        } else {
            VOLLEY_TAG = savedInstanceState.getString("key_frag_volley_tag");
        }
    }

    /**
     * Registers for four local actions; UserLoginAndBuyBookReceiver dispatches them by action
     * string, so an action added here needs a case there.
     */
    private void initLoginAndBuyReceiver() {
        // pay/login success and login/buy click broadcasts
        loginAndBuyReceiver = new UserLoginAndBuyBookReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_viewer_book_pay_success");
        filter.addAction("action_viewer_login_success");
        filter.addAction("com.bravano.vvportal.viewer.user.login.click");
        filter.addAction("com.bravano.vvportal.viewer.user.buy.click");
        BroadcastTool.registerLocalReceiver(loginAndBuyReceiver, filter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    // *************************************** 翻页时音频信息显示 ***************************************//

    // 显示音频信息提示信息
    public void switchAudioInfoVisible(boolean isShow) {
        if (isShow) {
            showAudioLoadInfo();
        } else {
            hideAudioLoadInfo();
        }
    }

    // **************************************** tool bar 显示和隐藏 ************************************//

    // 显示工具条切换显示隐藏按钮，并延时隐藏
    public void showSwitchBtnAndDelayHidden() {
        mHandler.removeMessages(ACTION_SWITCH_BUTTON_DELAY_HIDDEN);
        btnSwitchTool.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(ACTION_SWITCH_BUTTON_DELAY_HIDDEN, SWITCH_BUTTON_HIDDEN_DELAY_TIME);
    }

    // 显示音频信息提示框
    private void showAudioLoadInfo() {
        mHandler.removeMessages(ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE);

        rlAudioDownloadInfo.setVisibility(View.VISIBLE);
        setTranslateAnimation(rlAudioDownloadInfo, -rlAudioDownloadInfo.getHeight(), 0, AUDIO_INFO_ANIMATION_TIME, false);

        mHandler.sendEmptyMessageDelayed(ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE, AUDIO_INFO_DELAY_TIME);
    }

    // 隐藏音频信息提示框
    private void hideAudioLoadInfo() {
        // Only animates out when visible; the animation end sets GONE, so a second call during the
        // slide-out does nothing once the view is gone.
        if (rlAudioDownloadInfo.getVisibility() == View.VISIBLE) {
            setTranslateAnimation(rlAudioDownloadInfo, 0, -rlAudioDownloadInfo.getHeight(), AUDIO_INFO_ANIMATION_TIME, true);
        }
    }

    // 隐藏下端工具条切换按钮
    private void hideSwitchButton() {
        // Runs when the 5 s timer fires; while the bars are shown the toggle button stays visible
        // because it is their close control.
        if (!bookState.toolBarVisible) {
            btnSwitchTool.setVisibility(View.INVISIBLE);
        }
    }

    // **************************************** tool bar 显示和隐藏 ************************************//

    // init tool bar visible
    protected void initToolBarVisible() {
        if (bookState.toolBarVisible) {
            hideKeyboard();
            rlHeaderBar.setVisibility(View.VISIBLE);
            rlFooterBar.setVisibility(View.VISIBLE);
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_close);
        } else {
            rlHeaderBar.setVisibility(View.INVISIBLE);
            rlFooterBar.setVisibility(View.INVISIBLE);
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_open);
        }
        // init more bar
        initMoreBar();
    }

    // 隐藏键盘
    private void hideKeyboard() {
        UITool.hideInput(mActivity);
    }

    // 处理显示或隐藏工具条按钮
    public void handleBtnSwitchToolClick() {
        // Hiding also clears the more-bar and search flags, so the next restore starts with both
        // closed.
        if (!bookState.toolBarVisible) {// 显示
            showToolBar();
            bookState.toolBarVisible = true;
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_close);//设置特殊当前按钮样式为关闭

        } else {// 隐藏
            hideToolBar();
            bookState.toolBarVisible = false;
            bookState.moreBarVisible = false;
            bookState.searchBarVisible = false;
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_open);
        }
    }

    // 显示头部工具条和底部工具条
    private void showToolBar() {
        // Visibility is set before animating so the slide is drawn; the header comes down from
        // minus its height and the footer up from plus its height.
        rlHeaderBar.setVisibility(View.VISIBLE);
        rlFooterBar.setVisibility(View.VISIBLE);

        setTranslateAnimation(rlHeaderBar, -rlHeaderBar.getHeight(), 0, TOOL_BAR_ANIMATION_TIME, false);
        setTranslateAnimation(rlFooterBar, rlFooterBar.getHeight(), 0, TOOL_BAR_ANIMATION_TIME, false);
    }

    // 隐藏头部工具条和底部工具条
    private void hideToolBar() {
        // hideToolBar runs before toolBarVisible is set to false, but the switch-button timer
        // fires 5 s later when the flag is already false, so the toggle button then hides.
        setTranslateAnimation(rlHeaderBar, 0, -rlHeaderBar.getHeight(), TOOL_BAR_ANIMATION_TIME, true);
        setTranslateAnimation(rlFooterBar, 0, rlFooterBar.getHeight(), TOOL_BAR_ANIMATION_TIME, true);
        hideKeyboard();
        hideMoreBar(true);
        //隐藏了切换按钮后，显示缓一点
        showSwitchBtnAndDelayHidden();
    }

    // 设置具有动画效果的移动
    private void setTranslateAnimation(final View view, float fromY, float toY, long duration, final boolean animEndGoneView) {
        // Vertical-only view animation with no fill-after; when animEndGoneView is true the end
        // callback sets GONE, otherwise the view stays in its laid-out place.
        Animation anim = new TranslateAnimation(0, 0, fromY, toY);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animEndGoneView) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    // **************************************** more bar 显示和隐藏 **************************************//

    // init more bar
    private void initMoreBar() {
        // Restores the more bar without animation, as on first layout there is nothing to animate
        // from.
        if (bookState.moreBarVisible) {
            showMoreBar(false);
        } else {
            hideMoreBar(false);
        }
    }

    // show or hide more bar
    private void showHideMoreBar() {
        // Toggles with animation from the stored flag; the helpers below update the flag after the
        // animation tool call.
        if (bookState.moreBarVisible) {
            hideMoreBar(true);
        } else {
            showMoreBar(true);
        }
    }

    // show more bar
    private void showMoreBar(boolean withAnim) {
        ViewerAnimationTool.showMoreBar(rlFooterMore, withAnim, btnFooterMore, btnFooterMenu);
        bookState.moreBarVisible = true;
    }

    // hide more bar
    private void hideMoreBar(boolean withAnim) {
        ViewerAnimationTool.hideMoreBar(rlFooterMore, withAnim, btnFooterMore);
        bookState.moreBarVisible = false;
    }

    // **************************************** more bar 显示和隐藏 **************************************//

    public void setNavigatorPageNum() {
        // Landscape shows a spread. With a cover and 10 pages: left 0, right 1 gives "1/10"; left
        // 10, right 11 gives "10/10" because right exceeds the count; left 4, right 5 gives
        // "4-5/10". Portrait shows only the left page, as "4/10".
        if (isLand) {
            int leftPageNo = bookState.leftPageNo;
            int rightPageNo = bookState.rightPageNo;

            if (bookState.haveCover) {
                if (leftPageNo == 0) {
                    mPageNumberView.setText(String.format("%d/%d", rightPageNo, bookState.pageCounts));
                } else if (rightPageNo > bookState.pageCounts) {
                    mPageNumberView.setText(String.format("%d/%d", leftPageNo, bookState.pageCounts));
                } else {
                    mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, bookState.pageCounts));
                }
            } else {
                if (rightPageNo > bookState.pageCounts) {
                    mPageNumberView.setText(String.format("%d/%d", leftPageNo, bookState.pageCounts));
                } else {
                    mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, bookState.pageCounts));
                }
            }
        } else {
            mPageNumberView.setText(String.format("%d/%d", bookState.leftPageNo, bookState.pageCounts));
        }
    }

    // show menu fragment
    private void showMenuFragment() {
        // Reuses the fragment found under the tag, otherwise creates one; the selected menu icon
        // stays until onMenuHide resets it, and the more bar is closed.
        ViewerMenuFragment fragment = (ViewerMenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_MENU);

        if (fragment != null) {
            fragment.show(fragmentManager, TAG_FRAG_VIEWER_MENU);
        } else {
            fragment = ViewerMenuFragment.newInstance();
            fragment.show(fragmentManager, TAG_FRAG_VIEWER_MENU);
        }

        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu_selected);

        hideMoreBar(true);
    }

    public void onMenuHide() {
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
    }

    // 设置书签图标
    public void setBtnBookMarkImage(boolean marked) {
        if (marked) {
            btnBookMark.setImageResource(R.mipmap.viewer_btn_footer_bookmark_selected);
        } else {
            btnBookMark.setImageResource(R.mipmap.viewer_btn_footer_bookmark);
        }
    }

    // 显示搜索栏
    private void showSearchFragment() {
        // The first call adds the search fragment into rl_tool_bar under its tag; later calls only
        // show the existing one, so it is never added twice.
        bookState.searchBarVisible = true;

        ViewerSearchFragment fragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_SEARCH);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragment != null) {
            fragmentTransaction.show(fragment).commit();
        } else {
            fragment = ViewerSearchFragment.newInstance();
            fragmentTransaction.add(R.id.rl_tool_bar, fragment, TAG_FRAG_VIEWER_SEARCH);
            fragmentTransaction.show(fragment).commit();
        }

        hideMoreBar(true);
    }

    // 点击分享按钮
    private void handleBtnShareClick() {
        // Cover size argument is 2 on a pad and 1 otherwise; the share dialog gets the left page
        // of the current spread.
        String coverUrl = ImageTool.getBookCoverUrl(bookState.book.companyIdentifier, bookState.book.identifier, bookState.book.cover, MyApplication.instance.isPad ? 2 : 1);
        DialogFragmentWorker.showShareDialog(coverUrl, bookState.book.intro, bookState.book.name, fragmentManager, bookState.bookId, bookState.book.companyId, bookState.leftPageNo, bookState.serialNo);
    }

    // Opens the drawing screen on the spread shown; PaintActivity reads the page from "pageNum".
    private void handleBtnPaintClick() {
        Intent intent = new Intent(mActivity, PaintActivity.class);
        intent.putExtra("pageNum", bookState.leftPageNo);
        startActivity(intent);
    }

    /******************************************** 登录和购买书 *************************************************/

    // 显示登录对话框
    protected void userLogin() {
        // The flag is set after the dialog is shown.
        mActivity.showLoginDialog();

        MyApplication.instance.viewerLoginClickFlag = true;
    }

    // 用户登录成功 讲书籍复制给阅读器的书本
    protected void userLoginSuccess() {
        // Runs the reload on the application's executor rather than the default one.
        new LoginBizTask().executeOnExecutor(MyApplication.instance.executorService);
    }

    // 购买书籍
    protected void buyBook() {
        // App type 4 sells the series (itemType 2) when one is loaded; other types sell the book
        // (itemType 1) at its discounted price. With app type 4 and no series, the defaults go
        // through: id -1, null strings and price "0.0". The price is passed as text, so 12.5
        // becomes "12.5".
        if (RequestWorker.networkIsAvailable()) {
            int itemId = -1;
            int itemType = -1;
            String name = null;
            double price = 0.0;
            String cIdenti = null;
            String itemIdenti = null;
            int cId = -1;
            String cover = null;

            if (MyApplication.instance.appInfo.appType == 4) {
                if (bookState.series != null) {
                    itemId = bookState.series.id;
                    itemType = 2;
                    name = bookState.series.name;
                    price = bookState.series.curPrice;
                    cIdenti = bookState.series.companyIdentifier;
                    itemIdenti = bookState.series.identifier;
                    cId = bookState.series.companyId;
                    cover = bookState.series.cover;
                }
            } else {
                itemId = bookState.bookId;
                itemType = 1;
                name = bookState.book.name;
                price = TextTool.calculateDiscountPrice(bookState.book);
                cIdenti = bookState.book.companyIdentifier;
                itemIdenti = bookState.book.identifier;
                cId = bookState.book.companyId;
                cover = bookState.book.cover;
            }

            mActivity.showPayFragment(itemId, itemType, name, String.valueOf(price), cIdenti, itemIdenti, cId, cover);

            // set buy
            MyApplication.instance.viewerPayClickFlag = true;
            // set login
            MyApplication.instance.viewerLoginClickFlag = true;
        } else {
            // Without a network only a toast is shown and neither click flag is set.
            mActivity.networkErrorToast();
        }
    }

    // 登录或购买成功书籍后更新视图
    protected void refreshViewAfterLoginAndBuy() {
        // Ends trial reading: the page count grows to the PDF total and the member id is stored.
        // isBuy is set only for charge 3, because charge 2 needs just a login. The download range,
        // view pager and search end page are then refreshed to the new count.
        bookState.shidu = false;
        bookState.pageCounts = bookState.pdfTotalPages;
        bookState.userId = MyApplication.instance.member.id;

        if (bookState.book.charge == 3) {
            bookState.isBuy = true;
        }

        // make the functional buttons go
        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.INVISIBLE);

        // refresh download file range
        DownloadManager.getInstance().refreshDownloadRange(bookState.bookId, bookState.userId, bookState.isOffLineRead);

        // refresh viewpager
        if (bookToolBarListener != null) {
            bookToolBarListener.onRefreshViewPager();
        }

        // refresh search end page
        ViewerSearchFragment fragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag(BookToolBarFragment.TAG_FRAG_VIEWER_SEARCH);
        if (fragment != null) {
            fragment.refreshSearchEndPage();
        }
    }

    // 登录后显示购买按钮并刷新当前页
    protected void refreshViewToBuyStatus() {
        // Used when a login leaves a charge-3 book unpaid: login gives way to buy and the current
        // page is redrawn.
        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.VISIBLE);

        if (bookToolBarListener != null) {
            bookToolBarListener.onRefreshCurrentPage();
        }
    }

    private void handlePaySuccess() {
        refreshViewAfterLoginAndBuy();
    }

    /******************************************** 登录和购买书 *************************************************/

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps before any action runs.
        if (UITool.quickClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_footer_more:
                showHideMoreBar();
                break;
            case R.id.btn_footer_menu:
                showMenuFragment();
                break;
            case R.id.btn_switch_tool:
                handleBtnSwitchToolClick();
                break;
            case R.id.btn_footer_bookmark:
                if (bookToolBarListener != null) {
                    bookToolBarListener.onSwitchBookMark();
                }
                break;
            case R.id.btn_footer_share:
                handleBtnShareClick();
                break;
            case R.id.btn_footer_paint:
                handleBtnPaintClick();
                break;
            case R.id.btn_quit:
                if (bookToolBarListener != null) {
                    bookToolBarListener.onQuitBookButtonClick();
                }
                break;
            case R.id.btn_login:
                userLogin();
                break;
            case R.id.btn_buy:
                buyBook();
                break;
            case R.id.btn_search:
                showSearchFragment();
                break;
        }
    }

    class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE:
                    hideAudioLoadInfo();
                    break;
                case ACTION_SWITCH_BUTTON_DELAY_HIDDEN:
                    hideSwitchButton();
                    break;
            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    }

    /**
     * Reloads the book and the member's bookmarks after login. payed == 2 marks the book as
     * bought. An exception is only printed, so the state keeps whatever was set before the failure
     * and onPostExecute still runs.
     */
    class LoginBizTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookState.bookId);
                bookState.book = book;
                bookState.isBuy = book.payed == 2;
                bookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(bookState.bookId, MyApplication.instance.member.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Charge 2 opens fully on login. Charge 3 opens only if bought, otherwise it switches
            // to the buy button and opens payment at once. Other charge values change no views.
            super.onPostExecute(result);

            // 给阅读器的图书授权
            DatabaseWorker.viewerCollBook(bookState.bookId);
            if (bookState.book.charge == 2) {
                refreshViewAfterLoginAndBuy();
            } else if (bookState.book.charge == 3) {
                if (bookState.isBuy) {
                    // 登录后更新图书购买信息
                    refreshViewAfterLoginAndBuy();
                } else {
                    // 登录后刷新授权按钮
                    refreshViewToBuyStatus();
                    // 显示购买对话框
                    buyBook();
                }
            }
        }
    }

    /**
     * The pay-success extra defaults to -1 when missing. It matches the current book id, or for
     * app type 4 the series id, so payments for other items are ignored.
     */
    class UserLoginAndBuyBookReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "com.bravano.vvportal.viewer.user.login.click":
                    userLogin();
                    break;
                case "com.bravano.vvportal.viewer.user.buy.click":
                    buyBook();
                    break;
                case "action_viewer_login_success":
                    userLoginSuccess();
                    break;
                case "action_viewer_book_pay_success":
                    int id = intent.getIntExtra("key_detail_item_id", -1);

                    // The book id is compared first; the series id is read only for app type 4.
                    if (id == bookState.bookId || (MyApplication.instance.appInfo.appType == 4 && id == bookState.series.id))
                        handlePaySuccess();
                    break;
            }
        }
    }

    /**
     * Implemented by the host activity; it also inherits the page-turn-by-number callback.
     */
    public interface BookToolBarListener extends TurnPageByPageNoListener {
        void onSwitchBookMark();

        void onQuitBookButtonClick();

        void onRefreshViewPager();

        void onRefreshCurrentPage();

        /**
         * Receives the three audio buttons once per created view, so the host must take them again
         * after recreation.
         */
        void onAudioControlButtonCallback(ImageButton imageButton, ImageButton linkButton, ImageButton bgmButton);
    }
}
