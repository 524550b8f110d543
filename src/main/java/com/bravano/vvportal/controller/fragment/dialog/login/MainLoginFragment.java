/*
 * Shows the main login screen with up to three buttons for account, QQ and WeChat login. setViews
 * picks the visible rows from qqExist and weixinExist, and setBtnTagImgTxt stores a login type in
 * each button's tag, which onClick dispatches on. QQ login uses the Tencent SDK through
 * onActivityResult and QQListener, and later outcomes arrive as local broadcasts handled by
 * MainLoginReceiver, registered in onCreate and unregistered in onDestroy. Buttons are disabled
 * while a third-party login runs and re-enabled on failure, kick or an explicit broadcast. Every
 * outcome goes to the MainLoginOnClickListener set by the parent dialog.
 */
package com.bravano.vvportal.controller.fragment.dialog.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.UUID;

public class MainLoginFragment extends VVPBaseFragment implements View.OnTouchListener, View.OnClickListener {
    /**
     * QQ login is offered only when this is non-empty and not "-1", as checked in onCreateView.
     */
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private VVPBaseActivity mActivity;
    private View btnDismiss, rl2, rl3;
    private ImageView btnLogin1, btnLogin2, btnLogin3;
    private TextView tvLogin1, tvLogin2, tvLogin3;

    /**
     * Computed in onCreateView before setViews and the SDK initialisers read them.
     */
    private boolean qqExist, weixinExist;

    //登录
    private static final int LOGIN_TYPE_VVP = 1;
    /**
     * Values stored as button tags; onLoginClick switches on them.
     */
    private static final int LOGIN_TYPE_QQ = 2;
    private static final int LOGIN_TYPE_WEIXIN = 3;

    //weixin
    private IWXAPI iwxapi;
    //qq
    private Tencent mTencent;
    /**
     * Passed to Tencent.login and Tencent.handleResultData. On completion it hands the Tencent
     * instance to ThirdPartyLoginWorker and leaves the buttons disabled until a broadcast
     * re-enables them.
     */
    public class QQListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            ThirdPartyLoginWorker.parseQQVerify(mTencent);
        }

        @Override
        public void onError(UiError uiError) {
            // Error and cancel are treated alike: the buttons are re-enabled and a failure with
            // toast is reported.
            setBtnTrue();
            mMainLoginOnClickListener.thirdLoginFail(true);
        }

        @Override
        public void onCancel() {
            setBtnTrue();
            mMainLoginOnClickListener.thirdLoginFail(true);
        }
    }
    private QQListener qqListener;

    public static MainLoginFragment newInstance() {
        return new MainLoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Pairs with initReceiver in onCreate, so the receiver lives exactly as long as the
        // fragment.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Tencent SDK delivers the QQ login result through the activity result, and
        // handleResultData routes it to qqListener.
        Tencent.handleResultData(data, qqListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_main, container, false);
        //检验 QQ 登录是否存在，微信登录未开启
        qqExist = !TextUtils.isEmpty(QQ_APP_ID) && !QQ_APP_ID.equals("-1");
        weixinExist = false;

        // Order matters: the flags are computed first and getViews fills the fields before
        // setViews uses them.
        getViews(view);
        setViews();
        view.setOnTouchListener(this);

        if (qqExist)
            initQQLogin();

        if (weixinExist)
            initWeixinLogin();
        return view;
    }

    private void initWeixinLogin() {
        iwxapi = WXAPIFactory.createWXAPI(MyApplication.instance, WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);
    }

    private void initQQLogin() {
        // The null checks keep an existing SDK instance and listener when onCreateView runs again
        // on a recreated view.
        if (null == mTencent)
            mTencent = Tencent.createInstance(QQ_APP_ID, MyApplication.instance);
        if (null == qqListener)
            qqListener = new QQListener();
    }

    private void getViews(View view) {
        btnDismiss = view.findViewById(R.id.btn_third_login_dismiss_dialog);

        btnLogin1 = (ImageView) view.findViewById(R.id.btn_third_login_1);
        btnLogin2 = (ImageView) view.findViewById(R.id.btn_third_login_2);
        btnLogin3 = (ImageView) view.findViewById(R.id.btn_third_login_3);

        tvLogin1 = (TextView) view.findViewById(R.id.tv_third_login_1);
        tvLogin2 = (TextView) view.findViewById(R.id.tv_third_login_2);
        tvLogin3 = (TextView) view.findViewById(R.id.tv_third_login_3);
        rl2 = view.findViewById(R.id.rl_third_login_2);
        rl3 = view.findViewById(R.id.rl_third_login_3);

    }

    private void setViews() {
        // Account login always counts as 1, and each enabled provider adds 1. For example, QQ only
        // gives 2, so row 2 is shown and row 3 is hidden.
        int loginCount = 1;
        if (qqExist)
            loginCount++;
        if (weixinExist)
            loginCount++;

        //只要vvp登录
        if (loginCount == 1) {
            rl2.setVisibility(View.GONE);
            rl3.setVisibility(View.GONE);
        }
        //vvp + (qq | weixin)
        else if (loginCount == 2) {
            rl2.setVisibility(View.VISIBLE);
            rl3.setVisibility(View.GONE);
            // Only visible buttons get a click listener; btnLogin1 always gets one below.
            btnLogin2.setOnClickListener(this);
        }
        //qq + weixin + vvp
        else {
            rl2.setVisibility(View.VISIBLE);
            rl3.setVisibility(View.VISIBLE);
            btnLogin2.setOnClickListener(this);
            btnLogin3.setOnClickListener(this);
        }

        setBtnTagImgTxt(loginCount, qqExist);

        btnLogin1.setOnClickListener(this);
        btnDismiss.setOnClickListener(this);
    }

    /**
     * 根据按钮数设置按钮tag
     * @param loginCount 总共按钮数
     * @param qqExist qq登录是否存在
     */
    private void setBtnTagImgTxt(int loginCount, boolean qqExist) {
        //只要vvp登录
        if (loginCount == 1) {
            btnLogin1.setTag(LOGIN_TYPE_VVP);

            btnLogin1.setImageResource(R.mipmap.btn_login_vvp);
            tvLogin1.setText(R.string.vvp_login);
        }
        //vvp + (qq | weixin)
        else if (loginCount == 2) {
            //qqexist only
            if (qqExist) {
                // With one provider, that provider takes the first slot and account login moves to
                // the second.
                btnLogin1.setTag(LOGIN_TYPE_QQ);

                btnLogin1.setImageResource(R.mipmap.btn_login_qq);
                tvLogin1.setText(R.string.qq_login);
            }
            //weixinexist only
            else {
                btnLogin1.setTag(LOGIN_TYPE_WEIXIN);

                btnLogin1.setImageResource(R.mipmap.btn_login_weixin);
                tvLogin1.setText(R.string.weixin_login);
            }
            btnLogin2.setTag(LOGIN_TYPE_VVP);
            btnLogin2.setImageResource(R.mipmap.btn_login_vvp);
            tvLogin2.setText(R.string.vvp_login);
        }
        //qq + weixin + vvp
        else {
            // With all three providers, the order is QQ, WeChat, then account login last.
            btnLogin1.setTag(LOGIN_TYPE_QQ);
            btnLogin1.setImageResource(R.mipmap.btn_login_qq);
            tvLogin1.setText(R.string.qq_login);

            btnLogin2.setTag(LOGIN_TYPE_WEIXIN);
            btnLogin2.setImageResource(R.mipmap.btn_login_weixin);
            tvLogin2.setText(R.string.weixin_login);

            btnLogin3.setTag(LOGIN_TYPE_VVP);
            btnLogin3.setImageResource(R.mipmap.btn_login_vvp);
            tvLogin3.setText(R.string.vvp_login);
        }
    }

    /**
     * Called when a third-party login starts, so neither a second login nor a dismiss can begin
     * while it runs. setBtnTrue reverses it.
     */
    public void setBtnFalse() {
        btnDismiss.setClickable(false);
        btnLogin1.setClickable(false);
        btnLogin2.setClickable(false);
        btnLogin3.setClickable(false);
    }

    public void setBtnTrue() {
        btnDismiss.setClickable(true);
        btnLogin1.setClickable(true);
        btnLogin2.setClickable(true);
        btnLogin3.setClickable(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        UITool.hideInput(mActivity);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick())
            return;

        switch (v.getId()) {
            case R.id.btn_third_login_1:
            case R.id.btn_third_login_2:
            case R.id.btn_third_login_3:
                // All three buttons share one path; the tag, not the id, decides the login type.
                onLoginClick(v.getTag());
                break;
            case R.id.btn_third_login_dismiss_dialog:
                mMainLoginOnClickListener.mainLoginDismissClick();
                break;
        }
    }

    private void onLoginClick(Object tag) {
        // The tag is null only on a button setBtnTagImgTxt never tagged, and such a button also
        // has no click listener.
        if (tag != null) {
            int loginType = (int) tag;
            switch (loginType) {
                case LOGIN_TYPE_VVP:
                    mMainLoginOnClickListener.vvpLoginBegin();
                    break;
                case LOGIN_TYPE_QQ:
                    qqLoginClick();
                    break;
                case LOGIN_TYPE_WEIXIN:
                    weixinLoginClick();
                    break;
                default:
                    break;
            }
        }
    }

    private void weixinLoginClick() {
        //判断网络
        if (RequestWorker.networkIsAvailable()) {
            mMainLoginOnClickListener.thirdLoginBegin();
            setBtnFalse();
            final SendAuth.Req req = new SendAuth.Req();
            // Each request gets a fresh random UUID plus a fixed suffix as its state value.
            String state = UUID.randomUUID().toString() + "appvendor";
            req.scope = "snsapi_userinfo";
            req.state = state;
            iwxapi.sendReq(req);
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void qqLoginClick() {
        //判断网络
        if (RequestWorker.networkIsAvailable()) {
            mMainLoginOnClickListener.thirdLoginBegin();
            setBtnFalse();
            // The result comes back through onActivityResult to qqListener.
            mTencent.login(mActivity,"all", qqListener);
        } else {
            mActivity.networkErrorToast();
        }
    }

    //接收器
    private MainLoginReceiver mReceiver;

    /**
     * 广播注册
     */
    private void initReceiver() {
        // Listens for the third-party outcomes (success, fail, bind phone, kick) and for a plain
        // request to re-enable the buttons.
        mReceiver = new MainLoginReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_third_login_success");
        mFilter.addAction("action_worker_third_login_fail");

        mFilter.addAction("action_worker_third_login_bind_pn");
        mFilter.addAction("action_worker_third_login_kick_member");
        mFilter.addAction("action_third_login_set_btn_true");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * 广播接收类
     */
    class MainLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When sendLocalBroadcastDelay returns true, the intent is not handled in this call.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent))
                return;

            String action = intent.getAction();
            switch (action) {
                case "action_worker_third_login_success":
                    handleThirdLoginSuccess(intent);
                    break;
                case "action_worker_third_login_fail":
                    mMainLoginOnClickListener.thirdLoginFail(true);
                    setBtnTrue();
                    break;
                case "action_worker_third_login_bind_pn":
                    // Binding a phone number continues the flow, so unlike fail and kick the
                    // buttons are not re-enabled here.
                    Member thirdMember = (Member) intent.getSerializableExtra("key_worker_data");
                    mMainLoginOnClickListener.thirdLoginNeedBindPn(thirdMember);
                    break;
                case "action_worker_third_login_kick_member":
                    thirdMember = (Member) intent.getSerializableExtra("key_worker_data");
                    mMainLoginOnClickListener.thirdLoginKickMember(thirdMember);
                    setBtnTrue();
                    break;
                case "action_third_login_set_btn_true":
                    setBtnTrue();
                    break;
            }
        }
    }

    /**
     * 第三方登录成功回调
     * @param intent intent
     */
    private void handleThirdLoginSuccess(Intent intent) {
        // The result defaults to -1 when the extra is missing, which falls into the generic
        // failure branch below.
        int result = intent.getIntExtra("key_worker_data", -1);
        boolean isQQKickMember = intent.getBooleanExtra("key_worker_data_4", false);

        // The result code is checked only when the "key_worker_data_4" flag is set; otherwise
        // success simply dismisses. Result 1 dismisses, STATUS_KICK_MEMBER fails with a toast, and
        // 1110 shows the password-error toast then fails with needToast false so no second toast
        // appears. Any other value, such as -1, fails with the generic toast.
        if (isQQKickMember) {
            if (result == 1) {
                mMainLoginOnClickListener.mainLoginDismissClick();
            } else if (result == Const.STATUS_KICK_MEMBER) {
                mMainLoginOnClickListener.thirdLoginFail(true);
            } else {
                boolean needToast = true;
                if (result == 1110) {
                    mActivity.showToast(R.string.login_pwd_error);
                    needToast = false;
                }
                mMainLoginOnClickListener.thirdLoginFail(needToast);
            }
        } else {
            mMainLoginOnClickListener.mainLoginDismissClick();
        }
    }

    //callback
    private MainLoginOnClickListener mMainLoginOnClickListener;

    /**
     * Implemented by LoginDialog. It must be set before any click or broadcast arrives, since
     * every call site uses it without a null check.
     */
    public interface MainLoginOnClickListener {
        /**
         * 关闭对话框
         */
        void mainLoginDismissClick();

        /**
         * 第三方登录开始
         */
        void thirdLoginBegin();

        /**
         * 第三方登录需要绑定手机号
         * @param thirdMember 第三方账号
         */
        void thirdLoginNeedBindPn(Member thirdMember);

        void thirdLoginKickMember(Member thirdMember);

        /**
         * vvp登录开始
         */
        void vvpLoginBegin();

        /**
         * 第三方登录失败
         * @param needToast 需要提示toast 密码错误时为false
         */
        void thirdLoginFail(boolean needToast);
    }

    /**
     * The parent sets this each time it creates or finds this fragment (LoginDialog.initFragment),
     * because a restored instance starts without it.
     */
    public void setMainLoginOnClickListener(MainLoginOnClickListener mMainLoginOnClickListener) {
        this.mMainLoginOnClickListener = mMainLoginOnClickListener;
    }
}
