package com.bravano.vvportal.controller.fragment.dialog.login;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Steps of the login dialog shared by the login and pay tests: open it from the personal page, find
 * its child screens, type and tap as a user would.
 *
 * <p>Conscrypt is off: the account calls go over https to the stand-in server, whose JDK
 * HttpsServer gets no handshake done with Robolectric's Conscrypt provider in front (the JDK's
 * TLS then fails to start too); without it client and server both use the JDK's TLS.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class LoginSteps extends AppTestBase {

    protected static void tap(Fragment f, int id) {
        tap(f.getView().findViewById(id));
    }

    protected static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    protected static String textOf(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Opens the login dialog from the personal page's login button and returns it. */
    protected static LoginDialog openLoginFromPersonalPage(Activity home) {
        tap(home.findViewById(R.id.btn_personal));
        tap(home.findViewById(R.id.btn_personal_login));
        return loginDialog(home);
    }

    protected static LoginDialog loginDialog(Activity a) {
        waitUntil("the login dialog", () -> a.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") != null);
        return (LoginDialog) a.getFragmentManager().findFragmentByTag("frag_tag_login_dialog");
    }

    protected static void waitLoginDialogClosed(Activity a) {
        waitUntil("the login dialog closed", () -> a.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") == null);
    }

    /** A child screen of the login dialog by its tag, once it shows. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T child(final LoginDialog d, final String tag) {
        waitUntil(tag, () -> {
            Fragment f = d.getChildFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return (T) d.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The main login button of a kind, by the tag the screen gives it (1 account, 2 QQ). */
    protected static View mainLoginButton(LoginDialog d, int loginType) {
        MainLoginFragment main = child(d, "frag_tag_main_login");
        for (int id : new int[]{R.id.btn_third_login_1, R.id.btn_third_login_2, R.id.btn_third_login_3}) {
            View b = main.getView().findViewById(id);
            if (Integer.valueOf(loginType).equals(b.getTag())) {
                return b;
            }
        }
        throw new AssertionError("no login button of type " + loginType);
    }

    /** Main login, then the account button: the account login screen. */
    protected static VVPLoginFragment openAccountLogin(LoginDialog d) {
        tap(mainLoginButton(d, 1));
        return child(d, "frag_tag_login");
    }

    /** Types the account and password on the account login screen and taps Log in. */
    protected static void logIn(VVPLoginFragment login, String account, String password) {
        type(login, R.id.et_login_account, account);
        type(login, R.id.et_login_password, password);
        tap(login, R.id.btn_login_login);
    }

    /** Asks for an SMS code on register step one and types the code the server sent. */
    protected static void enterPhoneAndCode(RegisterOneFragment one, String phone) {
        String before = server.lastCode(phone);
        type(one, R.id.et_register_phone, phone);
        tap(one, R.id.btn_register_get_code);
        waitUntil("the SMS code", () -> server.lastCode(phone) != null && !server.lastCode(phone).equals(before));
        type(one, R.id.et_register_code, server.lastCode(phone));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(int resId) {
        return MyApplication.instance.getString(resId);
    }
}
