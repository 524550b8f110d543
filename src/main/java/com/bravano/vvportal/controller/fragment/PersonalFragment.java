/*
 * Runs the personal-center tab of the shelf activity: it shows the member's head image, account
 * name and unread message count, and opens child pages (purchases, messages, activation, service,
 * settings, edit info, agreement, about us) plus the password and nickname dialogs in a child
 * fragment manager. Clicks, callbacks from child fragments and local broadcasts all go through the
 * curFragmentPage and curDialogPage fields, which decide the highlighted pad button or the phone
 * title bar. Both fields are saved in onSaveInstanceState and read back in onCreate, and
 * initFragTitle redraws the UI from them. Network requests carry a per-instance Volley tag, and
 * database and file work runs as AsyncTasks on the application executor; onDestroy cancels the
 * requests and unregisters the receiver.
 */
package com.bravano.vvportal.controller.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.controller.fragment.dialog.ModifyNickNameFragment;
import com.bravano.vvportal.controller.fragment.dialog.ModifyPasswordFragment;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.sql.SQLException;

/**
 * Acts as the listener for its own views, for the activity's page-selection events, and for the
 * settings, edit-info, modify-password, modify-nickname and alert-dialog child fragments, so every
 * child action comes back here to update page state.
 */
public class PersonalFragment extends VVPBaseFragment implements View.OnClickListener, OnPersonalPageSelectedListener,
        SettingFragment.OnSettingBtnClickListener, EditInfoFragment.OnEditInfoBtnClickListener
        , ModifyPasswordFragment.OnModifyPasswordBtnClickListener
        , ModifyNickNameFragment.OnModifyNickNameBtnClickListener
        , VVPAlertDialog.OnAlertBtnClickListener {
    /**
     * Sentinel for "no child page open"; Integer.MIN_VALUE cannot clash with the small page codes
     * below.
     */
    private static final int PERSONAL_PAGE_DEFAULT = Integer.MIN_VALUE;

    // 各页面常量
    private static final int PERSONAL_PAGE_PURCHASE = 0x00;
    /**
     * Page codes are compared only against curFragmentPage and are written to the saved-instance
     * bundle, so changing a value changes what a restored fragment shows.
     */
    private static final int PERSONAL_PAGE_MESSAGE = 0x01;
    private static final int PERSONAL_PAGE_SETTING = 0x02;
    private static final int PERSONAL_PAGE_EDIT_INFO = 0x03;
    private static final int PERSONAL_PAGE_AGREEMENT = 0x04;
    private static final int PERSONAL_PAGE_ABOUT_US = 0x05;
    private static final int PERSONAL_PAGE_SERVICE = 0x06;
    private static final int PERSONAL_PAGE_ACTIVATE = 0x07;

    // Dialog
    private static final int PERSONAL_DIALOG_PAGE_DEFAULT = Integer.MIN_VALUE;
    private static final int PERSONAL_DIALOG_MOD_PASSWORD = 0x06;
    private static final int PERSONAL_DIALOG_MOD_NICK_NAME = 0x07;

    // 子页面Tag

    public final static String TAG_FRAG_PURCHASE = "frag_personal_purchase";//书籍购买记录Fragment
    public final static String TAG_FRAG_SERVICE = "frag_personal_service";//技术支持
    public final static String TAG_FRAG_ACTIVATE = "frag_personal_activate";//激活Fragment
    public final static String TAG_FRAG_MESSAGE = "frag_personal_message";//用户消息Fragment
    public final static String TAG_FRAG_SETTING = "frag_personal_setting";//设置Fragment
    public final static String TAG_FRAG_EDIT_INFO = "frag_personal_edit_info";//编辑信息Fragment
    public final static String TAG_FRAG_AGREEMENT = "frag_personal_agreement";//协议Fragment
    public final static String TAG_FRAG_ABOUT_US = "frag_personal_about_us";//关于我们Fragment
    public final static String TAG_FRAG_MOD_PASSWORD = "frag_personal_mod_password";//修改密码Fragment
    public final static String TAG_FRAG_MOD_NICK_NAME = "frag_personal_mod_nick_name";//修改昵称Fragment
    public final static String TAG_FRAG_CLEAR_CACHE = "frag_personal_clear_cache";//清除缓存Fragment

    //save instance
    private static final String KEY_CUR_FRAGMENT = "personal_cur_fragment";
    private static final String KEY_CUR_DIALOG = "personal_cur_dialog";
    /**
     * Current child page and current dialog, each holding one of the constants above or its
     * MIN_VALUE default.
     */
    private int curFragmentPage;
    private int curDialogPage;

    /**
     * Base of volleyTag; onCreate appends the creation time so each instance gets its own tag for
     * cancelAll.
     */
    private static final String BASE_VOLLEY_TAG = "fragment_personal";
    private String volleyTag;

    private View btnMessage, btnPurchase, btnEditInfo;
    private View btnSettingPad, btnReturnPad, btnLoginPadFrag;
    private View btnSettingPhone, btnReturnPhone;
    private View btnLogin, rlTitlePhone, rlChildFragPad;

    private View btnActivate, btnService;

    private TextView tvAccount, tvMessage, tvPurchase, tvTitlePad, tvTitlePhone;
    private TextView tvActivate, tvService;

    private TextView tvSettingPad, tvMsgCount;

    /**
     * Created lazily on the first pad slide-in and reused afterwards.
     */
    private ObjectAnimator padFragAnimator;
    private NetworkImageView ivHead;
    private FragmentManager childManager;
    private PersonalReceiver personalReceiver;
    private VVPShelfBaseActivity mActivity;
    private Handler mHandler;

    /**
     * Last cache-size task started; kept so cancelCalculateCache can cancel it when the tab is
     * left.
     */
    private CalculateSizeAsyncTask calculateSizeTask;

    public static PersonalFragment newInstance() {
        return new PersonalFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only be attached to a VVPShelfBaseActivity; the
        // reference is used for login dialogs, toasts and the pad page check.
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onDestroy() {
        // Cancels only requests tagged with this instance's volleyTag; the shared queue keeps
        // other screens' requests.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        // Drops any pending popToDefPageAtPhone re-posts so they cannot touch the child manager
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);

        BroadcastTool.unregisterLocalReceiver(personalReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers here rather than in onAttach, so the activity calls
        // onPersonalPageSelected/NotSelected only after this fragment's creation has finished.
        mActivity.setOnPersonalPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Appending currentTimeMillis gives instances created at different times different tags,
        // e.g. "fragment_personal" plus the current millisecond count.
        volleyTag = BASE_VOLLEY_TAG + System.currentTimeMillis();
        childManager = getChildFragmentManager();
        curFragmentPage = PERSONAL_PAGE_DEFAULT;
        curDialogPage = PERSONAL_DIALOG_PAGE_DEFAULT;
        mHandler = new Handler();

        // Must run after the defaults above so a saved bundle overrides them and a fresh start
        // keeps the MIN_VALUE sentinels.
        restoreFragAndDialogPage(savedInstanceState);

        initReceiver();
    }

    /**
     * A null bundle means a first start, and the defaults set in onCreate stay.
     */
    private void restoreFragAndDialogPage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            curFragmentPage = savedInstanceState.getInt(KEY_CUR_FRAGMENT);
            curDialogPage = savedInstanceState.getInt(KEY_CUR_DIALOG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_personal, container, false);
        getViews(v);
        setViews();
        setListener();
        initFragments();
        return v;
    }

    /**
     * Called each time the tab becomes visible: refreshes user info and messages (both subject to
     * the needSendRequest check), recounts unread messages from the database, then redraws head
     * image, name and titles from the current member.
     */
    @Override
    public void onPersonalPageSelected() {
        getUserInfo(true);
        getMessage(true, false);
        getAndSetMsgCount();

        setHeader();
        setEditInfoHeader();
        setTvAccount(getResources());

        initFragTitle();
    }

    /**
     * Leaving the tab cancels a running cache-size calculation so its result is not written to the
     * settings page later.
     */
    @Override
    public void onPersonalPageNotSelected() {
        cancelCalculateCache();
    }

    /**
     * Counts unread messages for the current member id on the executor;
     * GetMsgCountTask.onPostExecute then shows or hides the badge on the UI thread.
     */
    private void getAndSetMsgCount() {
        new GetMsgCountTask().executeOnExecutor(MyApplication.instance.executorService, MyApplication.instance.member.id);
    }

    /**
     * Only when the edit-info page is open is its own copy of the head image refreshed; a missing
     * fragment is skipped.
     */
    private void setEditInfoHeader() {
        if (curFragmentPage == PERSONAL_PAGE_EDIT_INFO) {
            EditInfoFragment frag =
                    (EditInfoFragment) childManager.findFragmentByTag(TAG_FRAG_EDIT_INFO);
            if (frag != null) {
                frag.setHeader();
            }
        }
    }

    /**
     * Pad and phone layouts hold different title and navigation views, so only one set of these
     * fields is non-null; every later use of them is guarded by the same isPad check.
     */
    private void getViews(View parent) {
        ivHead = (NetworkImageView) parent.findViewById(R.id.iv_personal_user_head);
        tvAccount = (TextView) parent.findViewById(R.id.tv_personal_account);
        btnEditInfo = parent.findViewById(R.id.btn_personal_edit_info);
        btnLogin = parent.findViewById(R.id.btn_personal_login);

        tvMessage = (TextView) parent.findViewById(R.id.tv_personal_message);
        tvPurchase = (TextView) parent.findViewById(R.id.tv_personal_purchase);
        tvActivate = (TextView) parent.findViewById(R.id.tv_personal_activate);
        tvService = (TextView) parent.findViewById(R.id.tv_personal_service);

        tvMsgCount = (TextView) parent.findViewById(R.id.tv_personal_message_count);

        btnMessage = parent.findViewById(R.id.btn_personal_message);
        btnPurchase = parent.findViewById(R.id.btn_personal_purchase);
        btnActivate = parent.findViewById(R.id.btn_personal_activate);
        btnService = parent.findViewById(R.id.btn_personal_service);

        if (MyApplication.instance.isPad) {
            btnSettingPad = parent.findViewById(R.id.btn_personal_setting_pad);
            btnReturnPad = parent.findViewById(R.id.btn_personal_return_pad);
            tvTitlePad = (TextView) parent.findViewById(R.id.tv_personal_title_pad);
            tvSettingPad = (TextView) parent.findViewById(R.id.tv_personal_setting_pad);
            rlChildFragPad = parent.findViewById(R.id.rl_personal_child_frag_pad);
            btnLoginPadFrag = parent.findViewById(R.id.btn_personal_login_pad_fragment);
        } else {
            btnSettingPhone = parent.findViewById(R.id.btn_personal_setting_phone);
            btnReturnPhone = parent.findViewById(R.id.btn_personal_return_phone);
            tvTitlePhone = (TextView) parent.findViewById(R.id.tv_personal_title_phone);
            rlTitlePhone = parent.findViewById(R.id.rl_personal_title_phone);
        }
    }

    /**
     * Slides the pad child-page panel in from the right, only on a pad and only when the
     * activity's curFakePage is 103 or 202.
     */
    private void startPadFragAnim() {
        if (MyApplication.instance.isPad && (mActivity.curFakePage == 103
                || mActivity.curFakePage == 202)) {

            // The current translation is captured as the end value before the panel is moved off,
            // so the animation returns it to where it was.
            final float translationX = rlChildFragPad.getTranslationX();
            final float width = (float) (rlChildFragPad.getWidth() * 0.9);

            // Jumps the panel to 90% of its width; for a 1000 px panel it starts at 900 and slides
            // back to its captured position.
            rlChildFragPad.setTranslationX(width);
            // The 100 ms delay lets the newly shown child fragment lay out before the 300 ms
            // animation starts.
            rlChildFragPad.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Later calls reuse the animator built on the first call, with that call's
                    // start and end values, after ending any run still in progress.
                    if (padFragAnimator == null) {
                        padFragAnimator = ObjectAnimator.ofFloat(rlChildFragPad, "translationX", width, translationX);
                    } else {
                        padFragAnimator.end();
                    }
                    padFragAnimator.setDuration(300);
                    padFragAnimator.start();
                }
            }, 100);

        }
    }

    /**
     * Also called again after login or logout, so the account line, buttons and head image follow
     * the current member.
     */
    private void setViews() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvAccount.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
        }
        setTvAccount(res);
        ivHead.setDefaultImageResId(R.mipmap.ic_member_head_def);
        ivHead.setErrorImageResId(R.mipmap.ic_member_head_def);
        setHeader();
    }

    /**
     * Member type 2 gets the guest name and the login button (and the pad login button); any other
     * type gets the nickname and the edit-info button, so exactly one of the two buttons is
     * visible.
     */
    private void setTvAccount(Resources res) {
        // member type 2: guest
        if (MyApplication.instance.member.type == 2) {
            TextTool.setText(tvAccount, res.getString(R.string.user_name_guest));
            btnEditInfo.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            setLoginPadFragVisible();
        } else {
            TextTool.setText(tvAccount, MyApplication.instance.member.nickname);
            btnEditInfo.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            setLoginPadFragGone();
        }
    }

    private void setLoginPadFragVisible() {
        if (MyApplication.instance.isPad) {
            btnLoginPadFrag.setVisibility(View.VISIBLE);
        }
    }

    private void setLoginPadFragGone() {
        if (MyApplication.instance.isPad) {
            btnLoginPadFrag.setVisibility(View.GONE);
        }
    }

    /**
     * NetworkImageView shows its default image, set in setViews, for an empty URL, so a guest
     * always sees the default head.
     */
    private void setHeader() {
        if (MyApplication.instance.member.type == 2) {
            ivHead.setImageUrl("", MyApplication.instance.mImageLoader);
        } else {
            String headUrl = ImageTool.getUserHeadUrl();
            ivHead.setImageUrl(headUrl, MyApplication.instance.mImageLoader);
        }
    }

    private void setListener() {
        if (MyApplication.instance.isPad) {
            btnSettingPad.setOnClickListener(this);
            btnReturnPad.setOnClickListener(this);
            btnLoginPadFrag.setOnClickListener(this);
        } else {
            btnReturnPhone.setOnClickListener(this);
            btnSettingPhone.setOnClickListener(this);
        }

        btnPurchase.setOnClickListener(this);
        btnMessage.setOnClickListener(this);
        btnActivate.setOnClickListener(this);
        btnService.setOnClickListener(this);

        btnEditInfo.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    private void initFragments() {
        initFragmentListener();
        initFragTitle();
    }

    /**
     * Child fragments that the child manager restored from saved state are looked up by tag and
     * given this fragment as their listener again; tags with no fragment are skipped.
     */
    private void initFragmentListener() {
        SettingFragment fragSetting =
                (SettingFragment) childManager.findFragmentByTag(TAG_FRAG_SETTING);
        if (fragSetting != null) {
            fragSetting.setOnSettingBtnClickListener(this);
        }

        EditInfoFragment fragEditInfo =
                (EditInfoFragment) childManager.findFragmentByTag(TAG_FRAG_EDIT_INFO);
        if (fragEditInfo != null) {
            fragEditInfo.setOnEditInfoBtnClickListener(this);
        }

        ModifyPasswordFragment fragModPass =
                (ModifyPasswordFragment) childManager.findFragmentByTag(TAG_FRAG_MOD_PASSWORD);
        if (fragModPass != null) {
            fragModPass.setOnModifyPasswordBtnClickListener(this);
        }

        ModifyNickNameFragment fragModNick =
                (ModifyNickNameFragment) childManager.findFragmentByTag(TAG_FRAG_MOD_NICK_NAME);
        if (fragModNick != null) {
            fragModNick.setOnModifyNickNameBtnClickListener(this);
        }

        VVPAlertDialog fragClearCache =
                (VVPAlertDialog) childManager.findFragmentByTag(TAG_FRAG_CLEAR_CACHE);
        if (fragClearCache != null) {
            fragClearCache.setPosBtnListener(this);
        }
    }

    /**
     * Maps curFragmentPage to its highlight and title; the default page clears the pad title and
     * hides the phone return bar, and an unknown value changes nothing.
     */
    private void initFragTitle() {
        if (curFragmentPage == PERSONAL_PAGE_PURCHASE) {
            setBtnPurchaseSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_ACTIVATE) {
            setBtnActivateSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_SERVICE) {
            setBtnServiceSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_MESSAGE) {
            setBtnMessageSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_SETTING) {
            setBtnSettingSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_EDIT_INFO) {
            setEditInfoSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_AGREEMENT) {
            setAgreementSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_ABOUT_US) {
            setAboutUsSelected();
        } else if (curFragmentPage == PERSONAL_PAGE_DEFAULT) {
            setPadFragTitleEmpty();
            setReturnGoneAtPhone();
        }

        // Runs last so that on a phone an open password or nickname dialog's title replaces the
        // page title set above.
        checkTitleByDialogAtPhone();
    }

    private void setPadFragTitleEmpty() {
        if (MyApplication.instance.isPad) {
            tvTitlePad.setText("");
        }
    }

    /**
     * Pads skip this, since the setModify*Selected methods draw nothing on a pad.
     */
    private void checkTitleByDialogAtPhone() {
        if (!MyApplication.instance.isPad) {
            switch (curDialogPage) {
                case PERSONAL_DIALOG_MOD_PASSWORD:
                    setModifyPasswordSelected();
                    break;

                case PERSONAL_DIALOG_MOD_NICK_NAME:
                    setModifyNickNameSelected();
                    break;

                case PERSONAL_DIALOG_PAGE_DEFAULT:
                default:
                    break;
            }
        }
    }

    /**
     * Switches the phone title bar into child-page mode: shows the title and return button, hides
     * the settings button and the activity's book menu button, and only when hide is true gives
     * the bar a translucent blue background.
     */
    private void setReturnVisibleAtPhone(String title, boolean hide) {
        if (!MyApplication.instance.isPad) {
            // make book menu button invisible
            UITool.hideBookSetMenuBtnAtPhone(mActivity);

            TextTool.setText(tvTitlePhone, title);
            tvTitlePhone.setVisibility(View.VISIBLE);
            btnReturnPhone.setVisibility(View.VISIBLE);
            btnSettingPhone.setVisibility(View.GONE);
            if (hide) {
                rlTitlePhone.setBackgroundColor(getResources().getColor(R.color.bg_title_blue_trans));
            }
        }
    }

    /**
     * Reverses setReturnVisibleAtPhone: clears and hides the title and return button, shows
     * settings and the book menu button, and makes the bar transparent.
     */
    private void setReturnGoneAtPhone() {
        if (!MyApplication.instance.isPad) {
            // make book menu button visible
            UITool.showBookSetMenuBtnAtPhone(mActivity);

            tvTitlePhone.setText("");
            tvTitlePhone.setVisibility(View.GONE);
            btnReturnPhone.setVisibility(View.GONE);
            btnSettingPhone.setVisibility(View.VISIBLE);
            rlTitlePhone.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }

    private void handleLogin() {
        handleLoginStatusChange();
    }

    /**
     * Resets the page like a login, then broadcasts the logout; used both for a user logout and
     * for the "action_been_kick" broadcast.
     */
    private void handleLogout() {
        handleLoginStatusChange();
        LoginWorker.sendLogoutBroadcast();
    }

    /**
     * Order matters: setDefaultPage first closes child pages and resets the page fields, so
     * setViews and the slide-in apply to the default page.
     */
    private void handleLoginStatusChange() {
        setDefaultPage();
        setViews();
        getAndSetMsgCount();
        startPadFragAnim();
    }

    /**
     * On a pad the child manager drops to its default page and all side buttons are unhighlighted;
     * on a phone the whole back stack is popped and the title bar reset.
     */
    private void setDefaultPage() {
        if (MyApplication.instance.isPad) {
            setPadFragTitleEmpty();
            FragmentWorker.removePersonalFragToDefPage(childManager);
            setBtnDefaultSelected();
        } else {
            popToDefPageAtPhone();
            setReturnGoneAtPhone();
        }
        curFragmentPage = PERSONAL_PAGE_DEFAULT;
        curDialogPage = PERSONAL_DIALOG_PAGE_DEFAULT;
    }

    /**
     * popBackStack only queues the pop, so the entry count is read again in a posted runnable
     * after each pop has run. With 3 entries: pop and re-post, then 2: pop and re-post, then 1:
     * pop and stop.
     */
    private void popToDefPageAtPhone() {
        int stackCount = childManager.getBackStackEntryCount();
        if (stackCount <= 1) {
            childManager.popBackStack();
        } else {
            childManager.popBackStack();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    popToDefPageAtPhone();
                }
            });
        }
    }

    /**
     * Phones only: pops one child entry, then decides which page is now showing from the page
     * fields as they were before the pop.
     */
    private void popFragmentAtPhone() {
        if (!MyApplication.instance.isPad) {
            // Agreement and about-us were opened from settings, so returning lands on settings;
            // closing a password or nickname dialog lands back on edit info; anything else returns
            // to the default page.
            childManager.popBackStack();

            // 根据当前页设置页面数据
            if (curFragmentPage == PERSONAL_PAGE_AGREEMENT
                    || curFragmentPage == PERSONAL_PAGE_ABOUT_US) {
                setCurPageSetting();
            } else if (curDialogPage == PERSONAL_DIALOG_MOD_PASSWORD) {
                setCurPageEditInfo();
            } else if (curDialogPage == PERSONAL_DIALOG_MOD_NICK_NAME) {
                setCurPageEditInfo();
            } else {
                setReturnGoneAtPhone();
                curFragmentPage = PERSONAL_PAGE_DEFAULT;
                curDialogPage = PERSONAL_DIALOG_PAGE_DEFAULT;
            }
        }
    }

    private void setCurPageSetting() {
        setBtnSettingSelected();
        curFragmentPage = PERSONAL_PAGE_SETTING;
    }

    /**
     * Keeps curFragmentPage unchanged (it is still edit info) and clears only the dialog field.
     */
    private void setCurPageEditInfo() {
        setEditInfoSelected();
        curDialogPage = PERSONAL_DIALOG_PAGE_DEFAULT;
    }

    /**
     * Returns true when the child back stack is empty, meaning this fragment has nothing to pop;
     * otherwise popFragmentAtPhone pops on a phone and false is returned.
     */
    public boolean popChildFragment() {
        boolean ret = false;
        int stackCount = childManager.getBackStackEntryCount();
        if (stackCount == 0) {
            ret = true;
        } else {
            popFragmentAtPhone();
        }
        return ret;
    }

    /**
     * True when no child fragment is on the back stack.
     */
    public boolean isLastFrag() {
        int stackCount = childManager.getBackStackEntryCount();
        return stackCount == 0;
    }

    @Override
    public void onClick(View v) {

        // Repeated taps within UITool's quick-click window are ignored, so one tap cannot open the
        // same page twice.
        if (UITool.quickClick()) {
            return;
        }

        UITool.hideInput(mActivity);
        int id = v.getId();

        // Device-specific ids are checked first, then the shared ids; any id matches at most one
        // switch, so one click runs one action.
        if (MyApplication.instance.isPad) {
            clickPadBtnCheck(id);
        } else {
            clickPhoneBtnCheck(id);
        }

        clickCommonBtnCheck(id);
    }

    /**
     * Each page button does nothing when its page is already current; otherwise it slides the pad
     * panel in, shows the page and records it in curFragmentPage.
     */
    private void clickCommonBtnCheck(int id) {

        switch (id) {
            case R.id.btn_personal_purchase:
                // A normal click passes false, so the purchase page is not forced to reload;
                // switchToPurchase passes true.
                if (curFragmentPage != PERSONAL_PAGE_PURCHASE) {
                    showPurchaseFrag(false);
                }
                break;
            case R.id.btn_personal_message:
                if (curFragmentPage != PERSONAL_PAGE_MESSAGE) {
                    startPadFragAnim();
                    showPageMessage();
                    curFragmentPage = PERSONAL_PAGE_MESSAGE;
                }
                break;

            case R.id.btn_personal_activate:
                if (curFragmentPage != PERSONAL_PAGE_ACTIVATE) {
                    startPadFragAnim();
                    showPageActivate();
                    curFragmentPage = PERSONAL_PAGE_ACTIVATE;
                }
                break;

            case R.id.btn_personal_service:
                if (curFragmentPage != PERSONAL_PAGE_SERVICE) {
                    startPadFragAnim();
                    showPageService();
                    curFragmentPage = PERSONAL_PAGE_SERVICE;
                }
                break;

            case R.id.btn_personal_edit_info:
                if (curFragmentPage != PERSONAL_PAGE_EDIT_INFO) {
                    startPadFragAnim();
                    showPageEditInfo();
                    setHeader();
                    curFragmentPage = PERSONAL_PAGE_EDIT_INFO;
                }
                break;

            // Login has no page state; the activity shows its login dialog.
            case R.id.btn_personal_login:
                mActivity.showLoginDialog();
                break;
        }

    }

    /**
     * Shared by the purchase button and switchToPurchase so both slide in, show and record the
     * page the same way.
     */
    private void showPurchaseFrag(boolean whetherForceGetData) {
        startPadFragAnim();
        showPagePurchase(whetherForceGetData);
        curFragmentPage = PERSONAL_PAGE_PURCHASE;
    }

    /**
     * The pad return button always reopens settings, even if settings is already current, because
     * it is shown only on the agreement and about-us pages reached from settings.
     */
    private void clickPadBtnCheck(int id) {
        switch (id) {
            case R.id.btn_personal_setting_pad:
                if (curFragmentPage != PERSONAL_PAGE_SETTING) {
                    startPadFragAnim();
                    showPageSetting();
                    curFragmentPage = PERSONAL_PAGE_SETTING;
                }
                break;
            case R.id.btn_personal_return_pad:
                showPageSetting();
                curFragmentPage = PERSONAL_PAGE_SETTING;
                break;
            case R.id.btn_personal_login_pad_fragment:
                mActivity.showLoginDialog();
                break;
        }
    }

    /**
     * The phone return button pops one level; the phone settings button opens settings without the
     * duplicate-page check.
     */
    private void clickPhoneBtnCheck(int id) {
        switch (id) {
            case R.id.btn_personal_return_phone:
                UITool.hideInput(mActivity);
                popFragmentAtPhone();
                break;
            case R.id.btn_personal_setting_phone:
                showPageSetting();
                curFragmentPage = PERSONAL_PAGE_SETTING;
                break;
        }
    }

    private void showPageActivate() {
        FragmentWorker.showActivateFrag(childManager, TAG_FRAG_ACTIVATE);
        setBtnActivateSelected();
    }

    private void showPageService() {
        FragmentWorker.showServiceFrag(childManager, TAG_FRAG_SERVICE);
        setBtnServiceSelected();
    }

    /**
     * The flag goes to FragmentWorker and asks the purchase page to load its data again.
     */
    private void showPagePurchase(boolean wetherForceGetData) {
        FragmentWorker.showPurchaseFrag(childManager, TAG_FRAG_PURCHASE, wetherForceGetData);
        setBtnPurchaseSelected();
    }

    private void showPageMessage() {
        FragmentWorker.showMessageFrag(childManager, TAG_FRAG_MESSAGE);
        setBtnMessageSelected();
    }

    private void showPageSetting() {
        FragmentWorker.showSettingFrag(childManager, TAG_FRAG_SETTING, this);
        setBtnSettingSelected();
    }

    private void showPageEditInfo() {
        FragmentWorker.showEditInfoFrag(childManager, TAG_FRAG_EDIT_INFO, this);
        setEditInfoSelected();
    }

    private void showPageAgreement() {
        FragmentWorker.showAgreementFrag(childManager, TAG_FRAG_AGREEMENT);
        setAgreementSelected();
    }

    private void showPageAboutUs() {
        FragmentWorker.showAboutUsFrag(childManager, TAG_FRAG_ABOUT_US);
        setAboutUsSelected();
    }

    private void showModifyPasswordDialog() {
        FragmentWorker.showModifyPwdFrag(childManager, TAG_FRAG_MOD_PASSWORD, this);
        setModifyPasswordSelected();
    }

    private void showModifyNiceNameDialog() {
        FragmentWorker.showModifyNameFrag(childManager, TAG_FRAG_MOD_NICK_NAME, this);
        setModifyNickNameSelected();
    }

    /**
     * Each set*Selected method follows the same pattern: on a pad it colors the matching side
     * label white and the others with the normal button color, hides or shows the return button
     * and sets the pad title; on a phone it sets the title bar text instead.
     */
    private void setBtnServiceSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.white));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            btnReturnPad.setVisibility(View.GONE);
            TextTool.setText(tvTitlePad, res.getString(R.string.personal_title_service));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.personal_title_service), false);
        }
    }

    /**
     * Pad only: leaves every side label in the normal color; the title is cleared separately by
     * setPadFragTitleEmpty.
     */
    private void setBtnDefaultSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
        }
    }

    private void setBtnActivateSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.white));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            btnReturnPad.setVisibility(View.GONE);
            TextTool.setText(tvTitlePad, res.getString(R.string.personal_title_activate));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.personal_title_activate), false);
        }
    }

    private void setBtnPurchaseSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.white));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            btnReturnPad.setVisibility(View.GONE);
            TextTool.setText(tvTitlePad, res.getString(R.string.personal_title_purchase));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.personal_title_purchase), false);
        }
    }

    private void setBtnMessageSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.white));
            tvSettingPad.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            btnReturnPad.setVisibility(View.GONE);
            TextTool.setText(tvTitlePad, res.getString(R.string.personal_title_message));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.personal_title_message), false);
        }
    }

    private void setBtnSettingSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.white));
            btnReturnPad.setVisibility(View.GONE);
            TextTool.setText(tvTitlePad, res.getString(R.string.personal_title_setting));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.personal_title_setting), false);
        }
    }

    private void setEditInfoSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            btnReturnPad.setVisibility(View.GONE);
            TextTool.setText(tvTitlePad, res.getString(R.string.personal_title_edit_info));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.personal_title_edit_info), false);
        }
    }

    /**
     * Agreement and about-us keep the settings label highlighted and show the pad return button,
     * since they are sub-pages of settings.
     */
    private void setAgreementSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.white));
            btnReturnPad.setVisibility(View.VISIBLE);
            TextTool.setText(tvTitlePad, res.getString(R.string.setting_agreement));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.setting_agreement), false);
        }
    }

    private void setAboutUsSelected() {
        Resources res = getResources();
        if (MyApplication.instance.isPad) {
            tvService.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvActivate.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvPurchase.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvMessage.setTextColor(res.getColor(R.color.text_personal_extends_buttons_pad));
            tvSettingPad.setTextColor(res.getColor(R.color.white));
            btnReturnPad.setVisibility(View.VISIBLE);
            TextTool.setText(tvTitlePad, res.getString(R.string.setting_about_us));
        } else {
            setReturnVisibleAtPhone(res.getString(R.string.setting_about_us), false);
        }
    }

    /**
     * Dialogs change only the phone title; on a pad the side highlight stays as it was.
     */
    private void setModifyPasswordSelected() {
        if (!MyApplication.instance.isPad) {
            setReturnVisibleAtPhone(getResources().getString(R.string.modify_password), false);
        }
    }

    private void setModifyNickNameSelected() {
        if (!MyApplication.instance.isPad) {
            setReturnVisibleAtPhone(getResources().getString(R.string.modify_nick_name), false);
        }
    }

    /**
     * Saves both page codes so restoreFragAndDialogPage and initFragTitle can rebuild the same
     * highlight and title after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_FRAGMENT, curFragmentPage);
        outState.putInt(KEY_CUR_DIALOG, curDialogPage);
    }

    /**
     * Skipped for a null member, a guest (type 2) or no network; otherwise the request is prepared
     * on the application executor and its response is handled by PersonalWorker, whose broadcast
     * then refreshes the header here.
     */
    private void getUserInfo(final boolean whetherCheck) {
        if (MyApplication.instance.member != null
                && MyApplication.instance.member.type != 2
                && RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With whetherCheck false the request is always sent; with true it is sent
                        // only when RequestWorker.needSendRequest allows it for the user-info API
                        // id.
                        if (!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_USER_INFO)) {
                            RequestWorker.getUserInfo(volleyTag, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    PersonalWorker.parseUserInfo(80, response);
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
     * Member id and type are read once, so the response is parsed with the values current when the
     * request was made even if the member changes before it returns.
     */
    private void getMessage(boolean whetherCheck, final boolean checkKickFlag) {
        final int memberId = MyApplication.instance.member.id;
        final int memberType = MyApplication.instance.member.type;
        PersonalWorker.getMessage(whetherCheck, memberId, volleyTag, new PersonalWorker.FragPersonalListener() {
            @Override
            public void onResponse(String response) {
                PersonalWorker.parseGetMessage(response, 83, checkKickFlag, memberId, memberType);
            }

            @Override
            public void onError() {
                mActivity.networkErrorToast();
            }
        });
    }

    /**
     * Shows a size of 0 at once and stops all downloads before ClearCacheAsyncTask deletes the
     * book directory, so no download keeps writing into it.
     */
    @Override
    public void onAlertPosClick(String tag, View v) {
        FragmentWorker.setCacheSizeText(0L, childManager, TAG_FRAG_SETTING);
        BookViewerWorker.getInstance().stopDownloadAll();
        new ClearCacheAsyncTask().executeOnExecutor(MyApplication.instance.executorService);
    }

    @Override
    public void onAlertNegClick(String tag, View v) {

    }

    @Override
    public void onSettingFragmentCreate() {
        calculateCache();
    }

    /**
     * Started when the settings page reports its creation; the size is written into that page by
     * CalculateSizeAsyncTask.onPostExecute.
     */
    private void calculateCache() {
        calculateSizeTask = new CalculateSizeAsyncTask();
        calculateSizeTask.executeOnExecutor(MyApplication.instance.executorService);
    }

    /**
     * cancel(true) may interrupt the background work, and a cancelled AsyncTask skips
     * onPostExecute, so no size reaches the settings page.
     */
    private void cancelCalculateCache() {
        if (calculateSizeTask != null && !calculateSizeTask.isCancelled()) {
            calculateSizeTask.cancel(true);
        }
    }

    @Override
    public void onClearCacheClick() {
        showClearCacheDialog();
    }

    /**
     * The dialog is shown under TAG_FRAG_CLEAR_CACHE, the tag initFragmentListener uses to
     * reattach the positive-button listener after recreation.
     */
    private void showClearCacheDialog() {
        Resources res = getResources();
        VVPAlertDialog dialog = VVPAlertDialog.newInstance(TAG_FRAG_CLEAR_CACHE,
                res.getString(R.string.alert_dialog_ok),
                res.getString(R.string.alert_dialog_cancel),
                res.getString(R.string.clear_cache_text),
                res.getString(R.string.clear_cache_title),
                true, true);
        dialog.show(childManager, TAG_FRAG_CLEAR_CACHE);
        // Only the positive button is wired; onAlertNegClick does nothing.
        dialog.setPosBtnListener(this);
    }

    @Override
    public void onAgreementClick() {
        showPageAgreement();
        curFragmentPage = PERSONAL_PAGE_AGREEMENT;
    }

    @Override
    public void onAboutUsClick() {
        showPageAboutUs();
        curFragmentPage = PERSONAL_PAGE_ABOUT_US;
    }

    /**
     * Dialog callbacks set curDialogPage, not curFragmentPage, so edit info stays the current page
     * underneath.
     */
    @Override
    public void onNickNameClick() {
        showModifyNiceNameDialog();
        curDialogPage = PERSONAL_DIALOG_MOD_NICK_NAME;
    }

    @Override
    public void onModifyPasswordClick() {
        showModifyPasswordDialog();
        curDialogPage = PERSONAL_DIALOG_MOD_PASSWORD;
    }

    @Override
    public void onLogoutSuccess() {
        handleLogout();
    }

    /**
     * Redraws the name from the member before popping the nickname dialog; on failure only the pop
     * happens.
     */
    @Override
    public void onSaveNickSuccess() {
        setTvAccount(getResources());
        popFragmentAtPhone();
    }

    @Override
    public void onSaveNickFail() {
        popFragmentAtPhone();
    }

    @Override
    public void onSaveHeadSuccess() {
        setHeader();
    }

    @Override
    public void onModifyPasswordSuccess() {
        popFragmentAtPhone();
    }

    /**
     * Without a network only a toast is shown and nothing is saved; the dialog stays open.
     */
    @Override
    public void onModifyNickNameCommitClick(final String name) {
        if (RequestWorker.networkIsAvailable()) {
            EditInfoWorker.saveUserInfo(3, name);
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * Registered with BroadcastTool's local receiver in onCreate and unregistered in onDestroy, so
     * it listens for the whole fragment lifetime, including while the tab is not selected.
     */
    private void initReceiver() {
        personalReceiver = new PersonalReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_personal_user_info_success");
        mFilter.addAction("action_worker_personal_user_info_fail");
        mFilter.addAction("action_worker_personal_message_personal_fail");
        mFilter.addAction("action_worker_personal_message_personal_success");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_decrease_msg_count");
        mFilter.addAction("action_get_msg_count");
        mFilter.addAction("action_been_kick");
        mFilter.addAction("personal_switch_to_purchase");

        BroadcastTool.registerLocalReceiver(personalReceiver, mFilter);
    }

    /**
     * Only acts when the activate or message page is current; pops it on a phone and opens
     * purchases with a forced data load.
     */
    private void switchToPurchase() {
        if (curFragmentPage == PERSONAL_PAGE_ACTIVATE || curFragmentPage == PERSONAL_PAGE_MESSAGE) {
            popFragmentAtPhone();
            showPurchaseFrag(true);
        }
    }

    /**
     * Works from the badge text: "5" becomes "4", "1" hides the badge, and empty or non-numeric
     * text (parse failure leaves count at 0) also hides it.
     */
    private synchronized void decreaseMsgCount() {
        String countStr = tvMsgCount.getText().toString();
        if (!TextUtils.isEmpty(countStr)) {
            int count = 0;
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                LogTool.error(e);
            }
            // Both a zero count and a count that drops to zero hide the badge instead of showing
            // "0".
            if (count != 0) {
                if (count - 1 != 0) {
                    setMsgCountAndVisible(String.valueOf(count - 1));
                } else {
                    setMsgCountGone();
                }
            } else {
                setMsgCountGone();
            }
        } else {
            setMsgCountGone();
        }
    }

    private void setMsgCountAndVisible(String text) {
        tvMsgCount.setVisibility(View.VISIBLE);
        TextTool.setText(tvMsgCount, text);
    }

    private void setMsgCountGone() {
        tvMsgCount.setText("");
        tvMsgCount.setVisibility(View.GONE);
    }

    /**
     * Takes the member id as its single parameter; a SQLException is logged and counts as 0, which
     * hides the badge.
     */
    class GetMsgCountTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            int memberId = params[0];
            int count = 0;
            try {
                count = BookStoreAndSetDAO.getInstance().getNotReadMsgCount(memberId);
            } catch (SQLException e) {
                LogTool.error(e);
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A zero count hides the badge; any other count is shown as text.
            if (integer == 0) {
                setMsgCountGone();
            } else {
                setMsgCountAndVisible(String.valueOf(integer));
            }
        }
    }

    /**
     * Result codes: -1 for an SD card that is not mounted or any exception, 1 when FileWorker
     * reports the book directory deleted, and otherwise whatever deleteBookDir returned (0 if it
     * threw SdCardNotMountException).
     */
    class ClearCacheAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int result = -1;
            try {
                if (FileTool.sdCardIsMounted()) {

                    // Holds DownloadManager's deleteLock across the directory delete and the
                    // database cleanup so they run as one step with respect to other holders of
                    // that lock.
                    synchronized (DownloadManager.getInstance().deleteLock) {

                        result = 0;
                        try {
                            result = FileWorker.deleteBookDir();
                        } catch (SdCardNotMountException e) {
                            LogTool.error(e);
                        }

                        // Reading records and viewer book rows are removed only after the files
                        // were deleted, so the database is never cleared while files remain.
                        if (result == 1) {
                            BookStoreAndSetDAO.getInstance().deleteReadRecordByMember();
                            ViewerDAO.getInstance().clearAllBook();
                        }

                    }
                }
            } catch (Exception e) {
                LogTool.error(e);
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // -1 shows the SD-card error toast, 1 broadcasts "action_clear_cache_success", and any
            // other result shows nothing.
            if (result == -1) {
                mActivity.showToast(R.string.sd_card_error);
            } else if (result == 1) {
                BroadcastTool.sendLocalBroadcast(new Intent("action_clear_cache_success"));
            }
        }

    }

    /**
     * Reports the book directory size as 0 when the SD card is not mounted or getBookDir throws.
     */
    class CalculateSizeAsyncTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            long size = 0;
            if (FileTool.sdCardIsMounted()) {
                try {
                    size = FileWorker.getFileSize(FileTool.getBookDir());
                } catch (SdCardNotMountException e) {
                    LogTool.error(e);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            FragmentWorker.setCacheSizeText(result, childManager, TAG_FRAG_SETTING);
        }
    }

    /**
     * Runs on the main thread, so its handlers may touch views directly.
     */
    class PersonalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // When BroadcastTool.sendLocalBroadcastDelay returns true for this intent, nothing
            // else is done with it here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {

                // Success broadcasts refresh the badge or header, login and kick reset the whole
                // page, and the two fail actions are registered but ignored.
                switch (action) {

                    case "action_get_msg_count":
                        getAndSetMsgCount();
                        break;
                    case "action_decrease_msg_count":
                        decreaseMsgCount();
                        break;
                    case "action_worker_personal_user_info_success":
                        setHeader();
                        setTvAccount(getResources());
                        break;
                    case "action_worker_personal_user_info_fail":
                        break;
                    case "action_worker_personal_message_personal_fail":
                        break;
                    case "action_worker_personal_message_personal_success":
                        getAndSetMsgCount();
                        break;
                    case "action_login_success":
                        handleLogin();
                        break;
                    case "action_been_kick":
                        handleLogout();
                        break;

                    case "personal_switch_to_purchase":
                        switchToPurchase();
                        break;
                    default: // do nothing

                        break;

                }
            }
        }

    }

}
