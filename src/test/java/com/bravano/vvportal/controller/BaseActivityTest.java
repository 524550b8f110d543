package com.bravano.vvportal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.controller.activity.ServiceActivity;
import com.bravano.vvportal.controller.activity.StartTestBase;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The jobs that every screen shares through VVPNoWifiActivity and VVPBaseActivity. */
public class BaseActivityTest extends StartTestBase {

    private static final String ACCOUNT = "13800000001";
    private static final String PASSWORD = "123456";

    /**
     * Opens the personal page's messages (once the page shows their count: the page's and the
     * list's fetches of the same messages, run at once, can store them twice) and taps the
     * accessory of the message with this title.
     */
    private static void tapMessageAccessory(Activity home, String title) {
        tap(home.findViewById(R.id.btn_personal));
        TextView count = home.findViewById(R.id.tv_personal_message_count);
        waitUntil("the message count", () -> count.getVisibility() == View.VISIBLE && "5".contentEquals(count.getText()));
        tap(home.findViewById(R.id.btn_personal_message));
        waitUntil("the messages", () -> findText(home.getWindow().getDecorView(), title) != null);
        View row = findText(home.getWindow().getDecorView(), title);
        while (row.getId() != R.id.rl_msg_container) {
            row = (View) row.getParent();
        }
        tap(row.findViewById(R.id.rl_msg_accessory));
    }

    /** A message's link opens in the browser. */
    @Test
    public void messageLinkOpensTheBrowser() {
        Activity home = startApp();
        tapMessageAccessory(home, "Share");
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://api.bookportal.example/share/", browser.getDataString());
    }

    /** A message's service opens ServiceActivity, which shows the page and fetches the service. */
    @Test
    public void messageServiceOpensTheServicePage() {
        Activity home = startApp();
        tapMessageAccessory(home, "Reading club");
        Activity service = launch(shadowOf(home).getNextStartedActivity());
        assertTrue(service instanceof ServiceActivity);
        int userId = MyApplication.instance.member.id;
        WebView web = service.findViewById(R.id.web_view_service);
        assertEquals("http://api.bookportal.example/service/1?signId=1&userId=" + userId,
                shadowOf(web).getLastLoadedUrl());
        // getServiceInfo's answer (not joined: -1) is stored
        waitUntil("the service info", () -> BookStoreAndSetDAO.getInstance().serviceIsExistByType(1, userId, -1));
    }

    /** Reading a book over mobile data asks first; Cancel stops the download and the loading screen. */
    @Test
    public void mobileDataDownloadAsksFirst() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Activity home = startApp();
        tapText(home, "The Quiet Harbour");
        tapText(home, home.getString(R.string.read));
        Activity loading = launch(shadowOf(home.getApplication()).getNextStartedActivity());
        View ask = shown(loading, FragmentTag.NOT_WIFI);
        assertTrue(visibleText(ask).contains(home.getString(R.string.not_wifi_msg)));
        tap(ask.findViewById(R.id.alert_dialog_btn_neg));
        waitUntil("the loading screen to close", loading::isFinishing);
        assertTrue(MyApplication.instance.mobileDownloadChecked);
        assertFalse(MyApplication.instance.mobileDownload);
    }

    /** A book the server no longer has (status 4012): the book-invalid toast. */
    @Test
    public void bookNoLongerOnTheServerShowsTheInvalidToast() {
        Activity home = startApp();
        View root = home.getWindow().getDecorView();
        waitUntil("the book in the store", () -> findText(root, "The Quiet Harbour") != null || scrollDown(root));
        List<Map<String, Object>> books = (List<Map<String, Object>>) server.data().get("books");
        books.removeIf(b -> ((Number) b.get("id")).intValue() == 101);
        tapText(home, "The Quiet Harbour");
        waitUntil("a toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.toast_book_invalid),
                visibleText(ShadowToast.getLatestToast().getView()).trim());
    }

    /** The account logs in on another device: the next call is answered 1215, the user is told. */
    @Test
    public void loginOnAnotherDeviceKicksThisOne() throws Exception {
        Activity home = startApp();
        logIn(home, ACCOUNT, PASSWORD);
        waitUntil("the login", () -> MyApplication.instance.member.type == 1);
        otherDeviceLogsIn(ACCOUNT, PASSWORD);
        tap(home.findViewById(R.id.btn_personal_purchase));
        View kicked = shown(home, FragmentTag.BEEN_KICK);
        assertTrue(visibleText(kicked).contains(home.getString(R.string.error_text_1215)));
        assertEquals(2, MyApplication.instance.member.type);
    }

    /** Logging in while another device holds the account (1216): continue releases it. */
    @Test
    public void loginReleasesTheOtherDevice() throws Exception {
        otherDeviceLogsIn(ACCOUNT, PASSWORD);
        Activity home = startApp();
        logIn(home, ACCOUNT, PASSWORD);
        View kick = shown(home, FragmentTag.KICK_MEMBER);
        assertTrue(visibleText(kick).contains(home.getString(R.string.error_text_1216)));
        tap(kick.findViewById(R.id.alert_dialog_btn_pos));
        waitUntil("the login toast", () -> home.getString(R.string.login_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, MyApplication.instance.member.type);
        assertEquals(ACCOUNT, MyApplication.instance.member.account);
    }

    /** A guest's Buy opens the pay dialog; its login button the login dialog, which closes on login. */
    @Test
    public void buyHostsThePayDialogThenTheLoginDialog() {
        Activity home = startApp();
        tapText(home, "Stars Over the Valley");
        tapText(home, home.getString(R.string.book_detail_buy));
        View pay = shown(home, FragmentTag.PAY);
        waitUntil("the pay dialog's book", () -> visibleText(pay).contains("Stars Over the Valley"));
        tap(pay.findViewById(R.id.tv_pay_login_member_buy));
        logInHere(shown(home, FragmentTag.LOGIN_DIALOG), ACCOUNT, PASSWORD);
        waitUntil("the login dialog to close", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.LOGIN_DIALOG) == null);
        assertEquals(home.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MyApplication.instance.member.type);
        assertNull(home.getFragmentManager().findFragmentByTag(FragmentTag.PAY));
    }
}
