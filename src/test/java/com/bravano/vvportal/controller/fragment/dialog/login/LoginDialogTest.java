package com.bravano.vvportal.controller.fragment.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.VVPMD5;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The login dialog: account and QQ login, sign-up, forgotten password, bind phone, release device. */
public class LoginDialogTest extends LoginSteps {

    /** Account and password log the user in and close the dialog. */
    @Test
    public void accountLoginLogsTheUserIn() {
        server.addUser("13900000011", "secret1");
        Activity home = startApp();
        VVPLoginFragment login = openAccountLogin(openLoginFromPersonalPage(home));
        logIn(login, "13900000011", "secret1");
        waitLoginDialogClosed(home);
        assertEquals(1, MyApplication.instance.member.type);
        assertEquals(server.userId("13900000011"), MyApplication.instance.member.id);
        assertEquals(text(R.string.login_success), lastToast());
    }

    /** A wrong password is refused with the app's message; the user stays a guest. */
    @Test
    public void wrongPasswordIsRefused() {
        server.addUser("13900000012", "secret1");
        Activity home = startApp();
        VVPLoginFragment login = openAccountLogin(openLoginFromPersonalPage(home));
        logIn(login, "13900000012", "wrong1");
        waitUntil("the alert", () -> textOf(login, R.id.tv_lgoin_account_alert).equals(text(R.string.login_fail)));
        assertEquals(2, MyApplication.instance.member.type);
    }

    /** An empty password field is refused before anything is sent. */
    @Test
    public void emptyPasswordIsRefused() {
        Activity home = startApp();
        VVPLoginFragment login = openAccountLogin(openLoginFromPersonalPage(home));
        logIn(login, "13800000001", "");
        assertEquals(text(R.string.error_text_1110), textOf(login, R.id.tv_lgoin_account_alert));
        assertEquals(2, MyApplication.instance.member.type);
    }

    /** A new account signs up (code, verify, regist), logs out and logs in again. */
    @Test
    public void newAccountRegistersLogsOutAndLogsInAgain() {
        Activity home = startApp();
        LoginDialog d = openLoginFromPersonalPage(home);
        tap(openAccountLogin(d), R.id.btn_login_register);
        RegisterOneFragment one = child(d, "frag_tag_register_one");
        enterPhoneAndCode(one, "13900000013");
        tap(one, R.id.btn_register_register_one);
        RegisterTwoFragment two = child(d, "frag_tag_register_two");
        type(two, R.id.et_register_password, "newpass1");
        type(two, R.id.et_register_confirm_password, "newpass1");
        tap(two, R.id.btn_register_register_two);
        waitLoginDialogClosed(home);
        int id = server.userId("13900000013");
        assertEquals(id, MyApplication.instance.member.id);

        logOut(home);

        logIn(openAccountLogin(openLoginFromPersonalPage(home)), "13900000013", "newpass1");
        waitLoginDialogClosed(home);
        assertEquals(id, MyApplication.instance.member.id);
    }

    /** A wrong SMS code stops sign-up at step one with the app's message. */
    @Test
    public void wrongCodeIsRefused() {
        Activity home = startApp();
        LoginDialog d = openLoginFromPersonalPage(home);
        tap(openAccountLogin(d), R.id.btn_login_register);
        RegisterOneFragment one = child(d, "frag_tag_register_one");
        enterPhoneAndCode(one, "13900000014");
        type(one, R.id.et_register_code, "x" + server.lastCode("13900000014"));
        tap(one, R.id.btn_register_register_one);
        waitUntil("the alert", () -> textOf(one, R.id.tv_register_one_alert).equals(text(R.string.register_one_code_error)));
        assertTrue(d.getChildFragmentManager().findFragmentByTag("frag_tag_register_two") == null);
    }

    /**
     * A registration the server refuses (the phone was taken meanwhile) shows RegisterTwoFragment's
     * own toast and gives the button back (its receiver takes the login-result action).
     */
    @Test
    public void refusedRegistrationIsReported() {
        Activity home = startApp();
        LoginDialog d = openLoginFromPersonalPage(home);
        tap(openAccountLogin(d), R.id.btn_login_register);
        RegisterOneFragment one = child(d, "frag_tag_register_one");
        enterPhoneAndCode(one, "13900000015");
        tap(one, R.id.btn_register_register_one);
        RegisterTwoFragment two = child(d, "frag_tag_register_two");
        server.addUser("13900000015", "other1");
        type(two, R.id.et_register_password, "newpass1");
        type(two, R.id.et_register_confirm_password, "newpass1");
        tap(two, R.id.btn_register_register_two);
        waitUntil("the toast", () -> text(R.string.error_text_1104).equals(lastToast()));
        assertTrue(two.getView().findViewById(R.id.btn_register_register_two).isClickable());
        assertEquals(2, MyApplication.instance.member.type);
    }

    /** A forgotten password is reset (code, verify, changePwd) and the new one logs in. */
    @Test
    public void forgottenPasswordIsReset() {
        server.addUser("13900000016", "oldpass1");
        Activity home = startApp();
        LoginDialog d = openLoginFromPersonalPage(home);
        tap(openAccountLogin(d), R.id.btn_login_forget_password);
        RegisterOneFragment one = child(d, "frag_tag_register_one");
        enterPhoneAndCode(one, "13900000016");
        tap(one, R.id.btn_register_register_one);
        RegisterTwoFragment two = child(d, "frag_tag_register_two");
        type(two, R.id.et_register_password, "newpass2");
        type(two, R.id.et_register_confirm_password, "newpass2");
        tap(two, R.id.btn_register_register_two);
        RegisterResultFragment result = child(d, "frag_tag_register_result");
        assertEquals(text(R.string.register_result_change_success), textOf(result, R.id.tv_register_result_msg));
        tap(result, R.id.btn_register_result_login);

        logIn(child(d, "frag_tag_login"), "13900000016", "newpass2");
        waitLoginDialogClosed(home);
        assertEquals(server.userId("13900000016"), MyApplication.instance.member.id);
    }

    /** The account is in use on another device (1216); the user releases it and is logged in here. */
    @Test
    public void otherDeviceIsReleased() throws Exception {
        server.addUser("13900000017", "secret1");
        otherDeviceLogsIn("13900000017", "secret1");
        Activity home = startApp();
        logIn(openAccountLogin(openLoginFromPersonalPage(home)), "13900000017", "secret1");
        waitUntil("the release question", () -> home.getFragmentManager().findFragmentByTag("frag_tag_kick_member") != null);
        VVPAlertDialog ask = (VVPAlertDialog) home.getFragmentManager().findFragmentByTag("frag_tag_kick_member");
        waitUntil("its view", () -> ask.getView() != null);
        assertEquals(text(R.string.error_text_1216), textOf(ask, R.id.tv_alert_dialog_message));
        assertEquals(2, MyApplication.instance.member.type);
        tap(ask, R.id.alert_dialog_btn_pos);
        waitLoginDialogClosed(home);
        assertEquals(server.userId("13900000017"), MyApplication.instance.member.id);
    }

    /**
     * QQ login of a QQ user without a phone reaches the bind-phone step; binding logs in.
     * After a logout the same QQ user logs straight in again, with no bind step.
     */
    @Test
    public void qqLoginBindsAPhoneAndLogsInAgain() {
        Activity home = startApp();
        LoginDialog d = openLoginFromPersonalPage(home);
        tap(mainLoginButton(d, 2));
        RegisterOneFragment bind = child(d, "frag_tag_register_one");
        assertEquals(text(R.string.register_one_bind_title), textOf(bind, R.id.tv_register_one_title));
        assertEquals(2, MyApplication.instance.member.type);
        enterPhoneAndCode(bind, "13900000018");
        tap(bind, R.id.btn_register_register_one);
        waitLoginDialogClosed(home);
        assertEquals(3, MyApplication.instance.member.type);
        assertEquals("13900000018", MyApplication.instance.member.mobile);
        assertEquals(text(R.string.login_success), lastToast());
        int id = MyApplication.instance.member.id;

        logOut(home);
        tap(mainLoginButton(openLoginFromPersonalPage(home), 2));
        waitLoginDialogClosed(home);
        assertEquals(id, MyApplication.instance.member.id);
        assertEquals("13900000018", MyApplication.instance.member.mobile);
    }

    /** The account button stays locked while a QQ login runs, and unlocks when the user goes back from its bind step. */
    @Test
    public void backFromTheBindStepUnlocksAccountLogin() {
        Activity home = startApp();
        LoginDialog d = openLoginFromPersonalPage(home);
        tap(mainLoginButton(d, 2));
        RegisterOneFragment bind = child(d, "frag_tag_register_one");
        assertFalse(mainLoginButton(d, 1).isClickable());

        tap(bind, R.id.btn_register_one_return_back);
        waitUntil("the account button", () -> mainLoginButton(d, 1).isClickable());
        openAccountLogin(d);
    }

    /** Another device logs in to the account, through the server's own login call. */
    private static void otherDeviceLogsIn(String account, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.bookportal.example/index.php/manager/data/login").openConnection();
        c.setDoOutput(true);
        String body = "token=other-device&account=" + URLEncoder.encode(account, "UTF-8") + "&password=" + VVPMD5.md5(password);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
