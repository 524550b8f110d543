/*
 * Hosts a book set screen that keeps two fragments, a primary page and a personal page, in one
 * container and switches between them with show/hide according to the inherited curFakePage. A
 * menu dialog calls back onHomePageClick or onPersonalPageClick to change the page. In package
 * mode a switch button flips bookPackagePage between 0 and 1, saves it to preferences and tells
 * the registered listener. A per-activity request tag is created on a fresh start, kept across
 * recreation and used to cancel queued requests on destroy. Back presses pop dialogs or child
 * pages first, then need a second press within 2000 ms to quit.
 */
package com.bravano.vvportal.controller.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.controller.fragment.PersonalFragment;
import com.bravano.vvportal.controller.fragment.bookset.BookSetPrimaryPageFragment;
import com.bravano.vvportal.controller.fragment.bookset.MenuFragment;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BookSetActivity extends VVPShelfBaseActivity implements
        View.OnClickListener, MenuFragment.OnMenuClickListener {

    /**
     * Tags let initFragment and the show/hide helpers find fragments the fragment manager already
     * holds, so recreation reuses them instead of adding duplicates.
     */
    private static final String TAG_FRAG_MENU = "frag_menu";
    private static final String TAG_FRAG_PERSONAL_PAGE = "frag_personal_page";
    private static final String TAG_FRAG_BOOK_SET_PRIMARY_PAGE = "frag_book_set_primary_page";

    //菜单按钮
    private View btnMenu;
    //标题栏
    private View rlTitle;

    //是否是单本模式
    private boolean isSingle;

    //是否为书包模式
    private boolean isPackage;

    //书包封面页面切换按钮
    private ImageView btnPackageSwitch;

    /**
     * 书包页面全局参数
     */
    private static final String KEY_PACKAGE_PAGE = "key_package_page";
    //当前页面
    public int bookPackagePage;

    /**
     * bookPackageSwitch calls exactly one of these per click, matching the new value of
     * bookPackagePage.
     */
    public interface OnPackageSwitchClickListener {
        void onPackageChangeToCover();

        void onPackageChangeToContent();
    }

    /**
     * Called by onHomePageClick only when the page actually changes from personal back to the
     * primary page.
     */
    public interface OnHomePageSelectedListener {
        void onHomePageSelected();
    }

    /**
     * Both are set through the setters at the end; bookPackageSwitch and onHomePageClick call them
     * directly, so they must be registered before those paths run.
     */
    private OnPackageSwitchClickListener packageSwitchClickListener;
    private OnHomePageSelectedListener homePageSelectedListener;

    /**
     * Tag attached to this activity's requests; it is restored rather than regenerated after
     * recreation, so onDestroy still cancels requests queued before it.
     */
    public String volleyTag;

    @Override
    protected void onDestroy() {
        // The tag can be null if the saved bundle did not hold it, since getString then returns
        // null.
        if (volleyTag != null) {
            // Cancelling by tag keeps responses for this screen from being delivered after it is
            // gone.
            MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        }

        super.onDestroy();
    }

    /**
     * Only delegates; the activity's own state is read back in restoreData, called from onCreate.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both keys are read back in restoreData.
        outState.putString("key_frag_volley_tag", volleyTag);
        outState.putInt(KEY_PACKAGE_PAGE, bookPackagePage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appType 4 sets package mode and 1 sets single mode; any other value leaves both false,
        // and the two can never be true together.
        isPackage = MyApplication.instance.appInfo.appType == 4;
        isSingle = MyApplication.instance.appInfo.appType == 1;
        setContentView(R.layout.activity_book_set);
        // Order matters: restoreData fills bookPackagePage, which setViews reads, and getViews
        // must run before setViews and setListeners use the views.
        restoreData(savedInstanceState);
        initFragment();
        getViews();
        setViews();
        setListeners();
    }

    /**
     * 恢复数据
     */
    private void restoreData(Bundle savedInstanceState) {
        // Fresh start: the tag is "act_book_set" followed by the current millisecond count, and
        // the page comes from preferences, so the last chosen package page survives an app
        // restart.
        if (savedInstanceState == null) {
            volleyTag = "act_book_set" + System.currentTimeMillis();
            bookPackagePage = PrefsWorker.getPackagePage();
        } else {
            // Recreation: getInt gives 0 if the key is absent, which shows the cover icon.
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
            bookPackagePage = savedInstanceState.getInt(KEY_PACKAGE_PAGE);
        }
    }

    /**
     * 获得各种组件
     */
    private void getViews() {
        btnMenu = findViewById(R.id.btn_book_set_menu);
        rlTitle = findViewById(R.id.rl_book_set_title);
        btnPackageSwitch = (ImageView) findViewById(R.id.btn_book_package_switch);
    }

    /**
     * 设置属性
     */
    private void setViews() {
        if (isPackage) {
            btnPackageSwitch.setVisibility(View.VISIBLE);

            // Page 0 shows the cover icon and any other value the content icon, the same pairing
            // bookPackageSwitch sets.
            if (bookPackagePage == 0)
                btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_cover);
            else
                btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_content);

        } else {
            btnPackageSwitch.setVisibility(View.GONE);
        }

        // Title bar is transparent in single or package mode and uses bg_title_blue_trans
        // otherwise.
        if (isSingle || isPackage) {
            rlTitle.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            rlTitle.setBackgroundColor(getResources().getColor(R.color.bg_title_blue_trans));
        }

    }

    private void setListeners() {
        // Re-registers this activity on a menu dialog still present after recreation, so its
        // clicks reach the new instance.
        resetMenuFragmentListener();
        btnMenu.setOnClickListener(this);
        btnPackageSwitch.setOnClickListener(this);
    }

    private void resetMenuFragmentListener() {
        MenuFragment fragment = (MenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_MENU);
        if (fragment != null) {
            fragment.setOnMenuClickListener(this);
        }
    }

    /**
     * Both fragments go into the same container once and are afterwards only shown or hidden.
     */
    private void initFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        BookSetPrimaryPageFragment bookSetPrimaryPageFragment =
                (BookSetPrimaryPageFragment) fragmentManager.findFragmentByTag(TAG_FRAG_BOOK_SET_PRIMARY_PAGE);

        PersonalFragment personalFragment = (PersonalFragment)
                fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);

        if (bookSetPrimaryPageFragment == null) {
            bookSetPrimaryPageFragment = BookSetPrimaryPageFragment.newInstance();
            fragmentTransaction.add(R.id.container_book_set_fragment,
                    bookSetPrimaryPageFragment, TAG_FRAG_BOOK_SET_PRIMARY_PAGE);
        }

        if (personalFragment == null) {
            personalFragment = PersonalFragment.newInstance();
            fragmentTransaction.add(R.id.container_book_set_fragment,
                    personalFragment, TAG_FRAG_PERSONAL_PAGE);
        }

        // Adds and visibility are committed together in this one transaction.
        initPageVisible(fragmentTransaction, bookSetPrimaryPageFragment, personalFragment);

    }

    private void initPageVisible(FragmentTransaction fragmentTransaction, BookSetPrimaryPageFragment bookSetPrimaryPageFragment, PersonalFragment personalFragment) {
        // 0 means the primary page; any other value means the personal page. The inherited
        // listener is only notified if it is already set.
        if (curFakePage == 0) {
            fragmentTransaction
                    .show(bookSetPrimaryPageFragment)
                    .hide(personalFragment)
                    .commit();

            if (onPersonalPageSelectedListener != null) {
                onPersonalPageSelectedListener.onPersonalPageNotSelected();
            }
        } else {
            fragmentTransaction
                    .hide(bookSetPrimaryPageFragment)
                    .show(personalFragment)
                    .commit();

            if (onPersonalPageSelectedListener != null) {
                onPersonalPageSelectedListener.onPersonalPageSelected();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Other ids are ignored.
        switch (v.getId()) {
            case R.id.btn_book_set_menu:
                showMenu();
                break;
            case R.id.btn_book_package_switch:
                bookPackageSwitch();
                break;
            default:
                break;
        }
    }

    /**
     * 点击书包切换按钮
     */
    public void bookPackageSwitch() {
        // Toggles 0 to 1 and any other value to 0, e.g. from 0 the icon becomes content, the page
        // becomes 1 and onPackageChangeToContent fires.
        if (bookPackagePage == 0) {
            btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_content);
            bookPackagePage = 1;
            packageSwitchClickListener.onPackageChangeToContent();

        } else {
            btnPackageSwitch.setImageResource(R.mipmap.btn_book_package_switch_cover);
            bookPackagePage = 0;
            packageSwitchClickListener.onPackageChangeToCover();
        }
        // Saved so a fresh start in restoreData reopens the same package page.
        PrefsWorker.setPackagePage(bookPackagePage);
    }

    /**
     * 显示菜单fragment
     */
    private void showMenu() {
        MenuFragment menuFragment = MenuFragment.getInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The listener is set again on every show, so the dialog always calls back into this
        // instance.
        menuFragment.setOnMenuClickListener(this);
        menuFragment.show(fragmentTransaction, TAG_FRAG_MENU);
    }

    /**
     * 显示主页页
     */
    @Override
    public void onHomePageClick() {

        // A click on the page already shown does nothing; otherwise both
        // onPersonalPageSelectedListener and homePageSelectedListener must be non-null here.
        if (curFakePage != 0) {
            curFakePage = 0;
            showPrimaryPage();
            showPackageSwitchBtn();

            onPersonalPageSelectedListener.onPersonalPageNotSelected();

            homePageSelectedListener.onHomePageSelected();
        }
    }

    /**
     * 显示个人主页页
     */
    @Override
    public void onPersonalPageClick() {

        // Leaving for the personal page hides the switch button at once, while returning home
        // shows it only after a delay.
        if (curFakePage != 1) {
            curFakePage = 1;
            showPersonalPage();
            hidePackageSwitchBtn();
            onPersonalPageSelectedListener.onPersonalPageSelected();
        }
    }

    /**
     * Both lookups rely on initFragment having added the two fragments under these tags.
     */
    private void showPrimaryPage() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BookSetPrimaryPageFragment primaryFrag = (BookSetPrimaryPageFragment)
                fragmentManager.findFragmentByTag(TAG_FRAG_BOOK_SET_PRIMARY_PAGE);
        PersonalFragment personalFrag = (PersonalFragment)
                fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.show(primaryFrag).hide(personalFrag).commit();
    }

    private void showPersonalPage() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BookSetPrimaryPageFragment primaryFrag = (BookSetPrimaryPageFragment)
                fragmentManager.findFragmentByTag(TAG_FRAG_BOOK_SET_PRIMARY_PAGE);
        PersonalFragment personalFrag = (PersonalFragment)
                fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.hide(primaryFrag).show(personalFrag).commit();
    }


    /**
     * 隐藏菜单按钮
     */
    public void hideMenuBtn() {
        // INVISIBLE keeps the button's space in the title bar, unlike GONE.
        btnMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示菜单按钮
     */
    public void showMenuBtn() {
        btnMenu.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏书包页面切换按钮
     */
    public void hidePackageSwitchBtn() {
        // Outside package mode the button stays GONE from setViews, so nothing changes.
        if (isPackage)
            btnPackageSwitch.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示书包页面切换按钮
     */
    public void showPackageSwitchBtn() {
        if (isPackage) {
            // Made visible 300 ms later rather than at once.
            btnPackageSwitch.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnPackageSwitch.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    @Override
    public void onBackPressed() {

        // With back stack entries, the press goes to super only when UITool.loginDialogIsTop
        // returns true; otherwise it is ignored.
        int i = fragmentManager.getBackStackEntryCount();

        if (i == 0) {
            whetherCheckQuit();
        } else {
            if (UITool.loginDialogIsTop(fragmentManager)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * 是否检查退出
     */
    private void whetherCheckQuit() {
        boolean isTop;

        // On the personal page the fragment first tries to pop a child; a true result lets the
        // quit check run, false ends the press here.
        if (curFakePage == 1) {
            PersonalFragment personalFrag = (PersonalFragment)
                    fragmentManager.findFragmentByTag(TAG_FRAG_PERSONAL_PAGE);
            if (personalFrag != null)
                isTop = personalFrag.popChildFragment();
            else
                isTop = true;
        } else {
            isTop = true;
        }

        if (isTop) {
            checkQuitTime();
        }
    }

    private void checkQuitTime() {
        long currentTime = System.currentTimeMillis();
        // First press shows a toast and records the time; a second within 2000 ms quits, e.g.
        // presses at t and t+1500 quit, while t and t+2500 just show the toast again.
        if ((currentTime - backKeyTouchTime) > 2000L) {
            showToast(R.string.primary_back_key);
            backKeyTouchTime = currentTime;
        } else {
            // All downloads are stopped before the activity closes.
            BookViewerWorker.getInstance().stopDownloadAll();
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Arguments pass unchanged to the payment fragment, which opens only when the network is
     * available; otherwise a network error toast is shown.
     */
    public void alipay(final int bookId, final int type, final String name, final String price, final String companyIdentifier, final String identifier, final int companyId, final String cover) {
        if (RequestWorker.networkIsAvailable()) {
            showPayFragment(bookId, type, name, price, companyIdentifier, identifier, companyId, cover);
        } else {
            networkErrorToast();
        }
    }

    /**
     * Needed before the switch button is clicked in package mode.
     */
    public void setOnPackageSwitchClickListener(OnPackageSwitchClickListener listener) {
        this.packageSwitchClickListener = listener;
    }

    /**
     * Needed before the menu's home entry switches back from the personal page.
     */
    public void setOnHomePageSelectedListener(OnHomePageSelectedListener mListener) {
        this.homePageSelectedListener = mListener;
    }
}
