/*
 * Runs the login flow as a dialog that hosts a stack of child fragments. The main login screen is
 * added when missing, and the account login, register, reset and result screens are shown on top
 * of it through DialogFragmentWorker under fixed tags. The dialog listens to every child screen
 * and passes dismiss, login-start, kick and failure events to the single LoginDialogCallback the
 * host sets. Return actions pop the child back stack and hide the soft keyboard. On tablets it
 * also styles the dialog, sizes it in onStart and makes the back key step back through the child
 * stack.
 */
package com.bravano.vvportal.controller.fragment.dialog.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;

public class LoginDialog extends VVPBaseDialogFragment implements View.OnTouchListener, MainLoginFragment.MainLoginOnClickListener,
        VVPLoginFragment.VVPLoginCallback, RegisterOneFragment.OnRegisterOneBtnClickListener, RegisterTwoFragment.OnRegisterTwoBtnClickListener,
        RegisterResultFragment.OnRegisterResultBtnClickListener, DialogInterface.OnKeyListener {

    private VVPBaseActivity mActivity;

    /**
     * Host-side events. setLoginDialogCallback must be called before any child event arrives,
     * because every forwarding method calls the callback without a null check.
     */
    public interface LoginDialogCallback {
        /**
         * 关闭对话框
         * @param fragment 登录对话框
         */
        void loginDialogDismiss(LoginDialog fragment);

        /**
         * 注册流程返回
         * @param type 注册类型
         */
        void registerOneReturnClick(int type);

        /**
         * 注册流程关闭对话框
         * @param type 注册类型
         */
        void registerOneDismissClick(int type);

        /**
         * 三方登录开始
         */
        void thirdLoginBegin();

        void thirdLoginKickMember(Member thirdMember);

        void vvpLoginKickMember(String pn, String pwd);

        /**
         * 三方登录失败
         */
        void thirdLoginFail();

        /**
         * vvp登录开始
         */
        void vvpLoginBegin();
    }

    public static LoginDialog newInstance() {
        return new LoginDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a VVPBaseActivity; any other activity throws
        // ClassCastException here.
        this.mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //child
    private FragmentManager childFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Child fragments are found by tag in this manager, so it must be set before onCreateView
        // runs initFragment and resetChildFragmentCallback.
        childFragmentManager = getChildFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window style and the key listener are applied only on tablets, so back-key stepping
        // through the child stack (onKey) happens only there.
        if (MyApplication.instance.isPad) {
            Dialog dialog = getDialog();
            DialogTool.initDialogStyle(dialog, false);
            dialog.setOnKeyListener(this);
        }

        View view = inflater.inflate(R.layout.dialog_main_login_dialog, container, false);
        // Consumes every touch on the dialog background so the keyboard hides when the user taps
        // outside a field.
        view.setOnTouchListener(this);
        initFragment(childFragmentManager);

        //重新给已存在的子对话框设置回调
        resetChildFragmentCallback(childFragmentManager);

        return view;
    }

    /**
     * Child fragments restored after recreation are new instances whose setter-assigned listeners
     * are unset, so each one found by tag is pointed back at this dialog. These tags must match
     * the ones passed to DialogFragmentWorker.
     */
    private void resetChildFragmentCallback(FragmentManager childFragmentManager) {
        VVPLoginFragment vvpLoginFragment = (VVPLoginFragment) childFragmentManager.findFragmentByTag("frag_tag_login");
        if (null != vvpLoginFragment)
            vvpLoginFragment.setVVPLoginCallback(this);

        RegisterOneFragment registerOneFragment = (RegisterOneFragment) childFragmentManager.findFragmentByTag("frag_tag_register_one");
        if (null != registerOneFragment)
            registerOneFragment.setOnRegisterOneBtnClickListener(this);

        RegisterTwoFragment registerTwoFragment = (RegisterTwoFragment) childFragmentManager.findFragmentByTag("frag_tag_register_two");
        if (null != registerTwoFragment)
            registerTwoFragment.setOnRegisterTwoBtnClickListener(this);

        RegisterResultFragment registerResultFragment = (RegisterResultFragment) childFragmentManager.findFragmentByTag("frag_tag_register_result");
        if (null != registerResultFragment)
            registerResultFragment.setOnRegisterResultBtnClickListener(this);
    }

    /**
     * The main screen is added only when absent, so recreation does not stack a second copy. Its
     * listener is set in both cases, because a restored instance has none.
     */
    private void initFragment(FragmentManager childFragmentManager) {
        MainLoginFragment mainLoginFragment = (MainLoginFragment) childFragmentManager.findFragmentByTag("frag_tag_main_login");
        if (null == mainLoginFragment) {
            mainLoginFragment = MainLoginFragment.newInstance();
            childFragmentManager.beginTransaction().add(R.id.rl_login_dialog_root, mainLoginFragment, "frag_tag_main_login").commit();
        }
        mainLoginFragment.setMainLoginOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (MyApplication.instance.isPad) {
            // The size is applied in onStart, once the dialog window exists, and again on each
            // restart.
            DialogTool.setLoginDialogSize(getDialog(), getResources(), 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        UITool.hideInput(mActivity);
        return true;
    }

    //callback
    private LoginDialogCallback callback;

    @Override
    public void thirdLoginBegin() {
        callback.thirdLoginBegin();
    }

    @Override
    public void thirdLoginKickMember(Member thirdMember) {
        callback.thirdLoginKickMember(thirdMember);
    }

    @Override
    public void thirdLoginFail(boolean needToast) {
        // needToast is false when the caller has already shown a specific message, such as the
        // password-error toast in MainLoginFragment.
        if (needToast)
            mActivity.showToast(R.string.login_fail);
        callback.thirdLoginFail();
    }

    @Override
    public void mainLoginDismissClick() {
        callback.loginDialogDismiss(this);
    }

    @Override
    public void vvpLoginBegin() {
        // Shows the account login screen under "frag_tag_login" with this dialog as its callback,
        // then notifies the host.
        DialogFragmentWorker.showVVPLoginDialog(childFragmentManager, "frag_tag_login", this, mActivity);
        callback.vvpLoginBegin();
    }

    @Override
    public void thirdLoginNeedBindPn(Member thirdMember) {
        // Type 3 starts the phone-binding branch for a third-party member. The same type comes
        // back through registerOneVerifyCodeSuccess to step two.
        DialogFragmentWorker.showRegisterOneDialog(thirdMember, childFragmentManager, "frag_tag_register_one",
                3, this, mActivity);
    }

    @Override
    public void vvpLoginKickMember(String pn, String pwd) {
        callback.vvpLoginKickMember(pn, pwd);
    }

    /**
     * Intentionally empty: a successful account login needs no action in this dialog.
     */
    @Override
    public void vvpLoginSuccess() {
    }

    @Override
    public void vvpLoginReturnClick() {
        popChildHideInput();
    }

    /**
     * The pop is synchronous, so a show call that follows sees the updated stack. The keyboard is
     * then hidden because the popped screen may have had focus.
     */
    private void popChildHideInput() {
        childFragmentManager.popBackStackImmediate();
        UITool.hideInput(mActivity);
    }

    @Override
    public void vvpRegisterClick() {
        // Type 1 opens step one as a fresh registration with no third-party member.
        DialogFragmentWorker.showRegisterOneDialog(null, childFragmentManager, "frag_tag_register_one",
                1, this, mActivity);

    }

    @Override
    public void vvpForgetPasswordClick() {
        // Type 2 reuses step one for password reset.
        DialogFragmentWorker.showRegisterOneDialog(null, childFragmentManager, "frag_tag_register_one",
                2, this, mActivity);

    }

    @Override
    public void vvpLoginDismissClick() {
        callback.loginDialogDismiss(this);
    }

    @Override
    public void registerOneVerifyCodeSuccess(String pn, int type) {
        // Step one is popped before step two is shown, and the verified phone number and type are
        // carried forward.
        popChildHideInput();
        DialogFragmentWorker.showRegisterTwoDialog(pn, childFragmentManager, "frag_tag_register_two", type, this, mActivity);
    }

    @Override
    public void onRegisterOneReturnClick(int type) {
        popChildHideInput();
        callback.registerOneReturnClick(type);
    }

    @Override
    public void onRegisterOneDismissClick(int type) {
        // The host hears the type first and is then asked to dismiss the whole dialog.
        callback.registerOneDismissClick(type);
        callback.loginDialogDismiss(this);
    }

    @Override
    public void onThirdLoginBindPnSuccess(int type) {
        popChildHideInput();
        // Only the bind screen is popped here; the login outcome is sent out as a broadcast
        // instead of through the callback.
        ThirdPartyLoginWorker.thirdLoginSuccessBroadcast();
    }

    @Override
    public void onRegisterTwoDismissClick() {
        callback.loginDialogDismiss(this);
    }

    @Override
    public void onRegisterTwoReturnClick() {
        popChildHideInput();
    }

    @Override
    public void onRegisterTwoChangeSuccess(int type) {
        popChildHideInput();
        DialogFragmentWorker.showRegisterResultDialog(childFragmentManager, "frag_tag_register_result", type, this, mActivity);
    }

    @Override
    public void onRegisterTwoRegisterSuccess() {
        callback.loginDialogDismiss(this);
    }

    @Override
    public void onRegisterResultReturnClick() {
        popChildHideInput();
    }

    @Override
    public void onRegisterResultLoginClick() {
        popChildHideInput();
    }

    /**
     *
     * @return true >> 需要隐藏主窗口
     */
    public boolean popChild() {
        // The main screen is added without a back stack entry, so a count of 0 means only it
        // remains. For example, with account login and register step one shown the count is 2, and
        // one back press pops to 1.
        int count = childFragmentManager.getBackStackEntryCount();
        //只剩主登录界面时
        if (count == 0) {
            return true;
        } else {
            childFragmentManager.popBackStackImmediate();
            return false;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is handled on key up only. The key is consumed when a child was popped; when only
        // the main screen remains it returns false so the dialog's default back handling runs.
        return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && !popChild();
    }

    public void setLoginDialogCallback(LoginDialogCallback callback) {
        this.callback = callback;
    }
}
