package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;

import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the personal centre of the book store, as a guest or logged in through the app's login
 * dialog, and taps its views as a user would.
 */
public abstract class PersonalTestBase extends AppTestBase {

    /** The data file's user. */
    protected static final String ACCOUNT = "13800000001";
    protected static final String PASSWORD = "123456";

    protected Activity home;

    /** Posts a form to the stand-in server's API, as this device would, and returns the answer. */
    protected static String post(String api, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://api.bookportal.example/index.php/manager/data/" + api).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a message, sent after the data file's, to the server's messages for the user (0 all). */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> addMessage(int userId, int type, String title, String content) {
        List<Object> messages = (List<Object>) server.data().get("messages");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", messages.size() + 1);
        m.put("userId", userId);
        m.put("type", type);
        m.put("sendTime", 1700000500L);
        m.put("title", title);
        m.put("content", content);
        messages.add(m);
        return m;
    }

    /** The form fields that tell the server which user on this device asks. */
    protected static String me() {
        return "userId=" + MyApplication.instance.member.id + "&userType=" + MyApplication.instance.member.type
                + "&token=" + MyApplication.instance.appInfo.appToken;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app (the book store) and opens the personal page through the bottom bar. */
    protected PersonalFragment openPersonal() {
        home = startApp();
        tap(home.findViewById(R.id.btn_personal));
        return personal();
    }

    protected PersonalFragment personal() {
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof PersonalFragment) {
                return (PersonalFragment) f;
            }
        }
        throw new AssertionError("no personal page");
    }

    /** A page of the personal centre by its tag, once it is shown. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(final String tag) {
        final FragmentManager fm = personal().getChildFragmentManager();
        waitUntil(tag, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return (T) fm.findFragmentByTag(tag);
    }

    /** Taps a button of the personal page. */
    protected void tapPersonal(int id) {
        tap(personal().getView().findViewById(id));
    }

    /** Opens the personal page and logs in with the data file's user through the login dialog. */
    protected PersonalFragment openPersonalLoggedIn() {
        openPersonal();
        return logInFromPersonalPage();
    }

    /** Logs in with the data file's user through the personal page's login dialog. */
    protected PersonalFragment logInFromPersonalPage() {
        tapPersonal(R.id.btn_personal_login);
        final FragmentManager fm = home.getFragmentManager();
        logInHere(fm.findFragmentByTag(FragmentTag.LOGIN_DIALOG).getView(), ACCOUNT, PASSWORD);
        waitUntil("logged in", () -> MyApplication.instance.member.type == 1
                && fm.findFragmentByTag(FragmentTag.LOGIN_DIALOG) == null);
        return personal();
    }
}
