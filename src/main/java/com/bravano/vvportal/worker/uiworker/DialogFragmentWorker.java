/*
 * Shows and dismisses the app's dialog fragments: payment, share, alert, login and the
 * registration steps. Most show methods first look up the fragment by tag and do nothing if one is
 * already present, which prevents duplicates; the share and kick-member dialogs skip this check.
 * Each step is added to the back stack, so the dismiss helpers close dialogs by popping it, one
 * entry for payment and every entry for login. The registration and inner login steps are placed
 * into the view rl_login_dialog_root, which must already be in the layout, and each of these calls
 * hides the soft keyboard whether or not a fragment was added.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.ShareDialog;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.controller.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.controller.fragment.dialog.login.RegisterOneFragment;
import com.bravano.vvportal.controller.fragment.dialog.login.RegisterResultFragment;
import com.bravano.vvportal.controller.fragment.dialog.login.RegisterTwoFragment;
import com.bravano.vvportal.controller.fragment.dialog.login.VVPLoginFragment;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.UITool;

public class DialogFragmentWorker {

    public static void showPayFragment(FragmentManager fm, String vTag, String pTag, String dialogFragTag, int itemId, int itemType, String name, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, String price, String cover, PayFragment.PayDialogCallback callback) {
        FragmentTransaction ft = fm.beginTransaction();
        // dialogFragTag is both the lookup key and the tag the dialog is shown under, so a second
        // call with the same tag while it is open does nothing.
        PayFragment frag = (PayFragment)fm.findFragmentByTag(dialogFragTag);
        if(frag == null) {
            frag = PayFragment.newInstance(itemId, itemType, bookCompanyId, bookCompanyIdentifier, bookIdentifier, name, price, vTag, pTag, cover);
            frag.setPayDialogCallback(callback);
            // Because the show goes through a back-stack transaction, the pay callbacks below can
            // close it with one popBackStack.
            ft.addToBackStack(null);
            frag.show(ft, dialogFragTag);
        }
    }

    /**
     * This method, onPayLoginClick and onPaySuccessOrDuplicate behave the same: each pops one
     * back-stack entry, the one added when the pay dialog was shown, and hides the keyboard.
     */
    public static void onPayDismissClick(FragmentManager fm, Activity activity) {
        fm.popBackStack();
        UITool.hideInput(activity);
    }

    public static void onPayLoginClick(FragmentManager fm, Activity activity) {
        fm.popBackStack();
        UITool.hideInput(activity);
    }

    public static void onPaySuccessOrDuplicate(FragmentManager fm, Activity activity) {
        fm.popBackStack();
        UITool.hideInput(activity);
    }

    public static void showShareDialog(String cover, String intro, String name, FragmentManager fm, int bookId,int bookCompanyId,int pageNo,long bookSerialNo) {
        // There is no tag check here, so each call shows another share dialog under the fixed tag
        // "vvp_share".
        ShareDialog dialog = ShareDialog.newInstance(cover, intro, name,bookId,bookCompanyId,pageNo,bookSerialNo);
        dialog.show(fm, "vvp_share");
    }

    public static void showKickMemberDialog(Resources res, FragmentManager fm, String tag, VVPAlertDialog.OnAlertBtnClickListener listener, String account, String password, int userType, String loginToken) {
        // The negative label is cancel, the message is error_text_1216 and there is no title.
        VVPAlertDialog alertDialog = VVPAlertDialog.newInstance(tag, res.getString(R.string.alert_dialog_continue), res.getString(R.string.alert_dialog_cancel), res.getString(R.string.error_text_1216), null, true, true);
        alertDialog.show(fm, tag);
        // Only the positive button gets a listener. Account, password, user type and login token
        // are stored on the dialog for that handler to use.
        alertDialog.setPosBtnListener(listener);
        alertDialog.setReleaseDeviceFields(account, password, userType, loginToken);
    }

    public static void showLoginDialog(FragmentManager fm, String tag, Activity thisActivity, LoginDialog.LoginDialogCallback callback) {
        FragmentTransaction ft = fm.beginTransaction();
        LoginDialog loginDialog = (LoginDialog)fm.findFragmentByTag(tag);
        if(loginDialog == null) {
            loginDialog = LoginDialog.newInstance();
            loginDialog.setLoginDialogCallback(callback);
            ft.addToBackStack(null);
            // On tablets the login is shown as a floating dialog. On other devices it is added
            // into container_vvp_dialog_fragment. Both paths go through the back stack.
            if (MyApplication.instance.isPad) {
                loginDialog.show(ft, tag);
            } else {
                ft.add(R.id.container_vvp_dialog_fragment, loginDialog, tag).commit();
            }
        }
    }

    public static void loginDialogDismiss(FragmentManager fm, Activity thisActivity, LoginDialog loginDialog) {
        if (loginDialog != null) {
            // dismissAllowingStateLoss avoids the exception that plain dismiss throws after the
            // activity has saved its state.
            loginDialog.dismissAllowingStateLoss();
        }
        popLoginToTop(fm);
        UITool.hideInput(thisActivity);
    }

    public static void closeLoginDialog(FragmentManager fm, Activity thisActivity) {
        // Only works if the dialog was shown under the tag "frag_tag_login_dialog".
        LoginDialog loginDialog = (LoginDialog) fm.findFragmentByTag("frag_tag_login_dialog");
        if (loginDialog != null) {
            loginDialog.dismissAllowingStateLoss();
        }
        popLoginToTop(fm);
        UITool.hideInput(thisActivity);
    }

    /**
     * Pops every entry, not just the login one, so any pay or registration steps above it close
     * too.
     */
    public static void popLoginToTop(FragmentManager fm) {
        // The count is read once and a pop is queued per entry. With three entries there are three
        // pops, leaving the stack empty.
        int backCount = fm.getBackStackEntryCount();
        for (int i = 0; i < backCount; i++) {
            fm.popBackStack();
        }
    }

    public static void showVVPLoginDialog(FragmentManager fm, String fTag, VVPLoginFragment.VVPLoginCallback callback, Activity thisActivity) {
        FragmentTransaction ft = fm.beginTransaction();
        VVPLoginFragment fragLogin = (VVPLoginFragment) fm.findFragmentByTag(fTag);
        if(fragLogin == null) {
            fragLogin = VVPLoginFragment.newInstance();
            fragLogin.setVVPLoginCallback(callback);
            ft.addToBackStack(null);
            // These inner steps are added into rl_login_dialog_root, so the login dialog's layout
            // must already be on screen.
            ft.add(R.id.rl_login_dialog_root, fragLogin, fTag).commit();
        }
        UITool.hideInput(thisActivity);
    }

    public static void showRegisterOneDialog(Member thirdLoginMember, FragmentManager fm, String fTag, int registerType, RegisterOneFragment.OnRegisterOneBtnClickListener onRegisterOneBtnClickListener, Activity thisActivity) {
        FragmentTransaction ft = fm.beginTransaction();
        RegisterOneFragment fragRegisterOne = (RegisterOneFragment) fm.findFragmentByTag(fTag);
        if(fragRegisterOne == null) {
            // thirdLoginMember and registerType are passed to the fragment's factory unchanged.
            fragRegisterOne = RegisterOneFragment.newInstance(thirdLoginMember, registerType);
            fragRegisterOne.setOnRegisterOneBtnClickListener(onRegisterOneBtnClickListener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragRegisterOne, fTag).commit();
        }
        UITool.hideInput(thisActivity);
    }

    public static void showRegisterTwoDialog(String data, FragmentManager fm, String fTag, int registerType, RegisterTwoFragment.OnRegisterTwoBtnClickListener onRegisterTwoBtnClickListener, Activity thisActivity) {
        FragmentTransaction ft = fm.beginTransaction();
        RegisterTwoFragment fragRegisterTwo = (RegisterTwoFragment)fm.findFragmentByTag(fTag);
        if(fragRegisterTwo == null) {
            // data from the first step is passed into the second step's factory.
            fragRegisterTwo = RegisterTwoFragment.newInstance(data, registerType);
            fragRegisterTwo.setOnRegisterTwoBtnClickListener(onRegisterTwoBtnClickListener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragRegisterTwo, fTag).commit();
        }
        UITool.hideInput(thisActivity);
    }

    public static void showRegisterResultDialog(FragmentManager fm, String fTag, int registerType, RegisterResultFragment.OnRegisterResultBtnClickListener onRegisterResultBtnClickListener, Activity thisActivity) {
        FragmentTransaction ft = fm.beginTransaction();
        RegisterResultFragment fragRegisterResult = (RegisterResultFragment)fm.findFragmentByTag(fTag);
        if(fragRegisterResult == null) {
            // Same lookup-then-add steps as the other registration screens, each pushed onto the
            // back stack so the whole flow can be popped at once.
            fragRegisterResult = RegisterResultFragment.newInstance(registerType);
            fragRegisterResult.setOnRegisterResultBtnClickListener(onRegisterResultBtnClickListener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, fragRegisterResult, fTag).commit();
        }
        UITool.hideInput(thisActivity);
    }

    public static void showNoWifiDialog(Resources res, FragmentManager fm, String fTag, VVPAlertDialog.OnAlertBtnClickListener onAlertBtnClickListener) {
        Fragment f = fm.findFragmentByTag(fTag);
        if (f == null) {
            VVPAlertDialog alertDialog = VVPAlertDialog.newInstance(fTag, res.getString(R.string.not_wifi_pos_text), res.getString(R.string.alert_dialog_cancel), res.getString(R.string.not_wifi_msg), res.getString(R.string.not_wifi_title), false, false);
            // Both buttons share one listener, which has to tell them apart itself.
            alertDialog.setNegBtnListener(onAlertBtnClickListener);
            alertDialog.setPosBtnListener(onAlertBtnClickListener);
            alertDialog.show(fm, fTag);
        }
    }

    public static void showBeenKickedDialog(Resources res, FragmentManager fm, String fTag) {
        Fragment f = fm.findFragmentByTag(fTag);
        if (f == null) {
            // The alert has only an OK button and the message error_text_1215.
            VVPAlertDialog alertDialog = VVPAlertDialog.newInstance(fTag, res.getString(R.string.alert_dialog_ok), null, res.getString(R.string.error_text_1215), null, true, true);
            alertDialog.show(fm, fTag);
        }
    }
}
