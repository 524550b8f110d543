/*
 * Checks the personal centre's service page, whose list has the Read and Joined tab buttons in its
 * first row and the services in the rows below. openServices must run once the personal page is
 * open; it stores the page's RecyclerView in list, which titles, emptyText and tab then read. One
 * test joins a service through the server's web endpoint, expects it under Joined only, and opens
 * its page in ServiceActivity. The other opens a service from a message's attachment and expects
 * it under Read only.
 */
package com.bravano.vvportal.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.ServiceActivity;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The services the user read or joined, and the service page they open. */
public class ServiceFragmentTest extends PersonalTestBase {

    private RecyclerView list;

    private void openServices() {
        tapPersonal(R.id.btn_personal_service);
        // The page's pull-to-refresh view holds the RecyclerView as its first child.
        list = (RecyclerView) ((ViewGroup) page(PersonalFragment.TAG_FRAG_SERVICE).getView()
                .findViewById(R.id.ptr_service)).getChildAt(0);
    }

    private List<String> titles() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_service_title);
            if (title != null) {
                t.add(title.getText().toString());
            }
        }
        return t;
    }

    /**
     * The empty text sits inside a list row and is returned only while it is shown. A tab that has
     * services, with the empty view hidden, therefore gives null instead of the text.
     */
    private String emptyText() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.tv_no_purchase);
            if (text != null && text.isShown()) {
                return ((TextView) text).getText().toString();
            }
        }
        return null;
    }

    private void tab(int id) {
        // Child 0 of the list is the row holding the tab buttons, so the tab ids are searched
        // there.
        tap(list.getChildAt(0).findViewById(id));
    }

    /** The user signs up on the service's own web page, as its join link does. */
    private static void joinOnTheWeb(int serviceId) throws Exception {
        // Calls the server's join endpoint directly with the logged-in member's id, so the app
        // learns of the join only from its own later fetch. The body is read in full so the
        // request completes before the test goes on.
        try (InputStream in = new URL("http://api.bookportal.example/service/" + serviceId + "/join?userId="
                + MyApplication.instance.member.id).openStream()) {
            in.readAllBytes();
        }
    }

    /** A joined service is listed under Joined, not under Read, and opens its page. */
    @Test
    public void joinedServiceIsListedAndOpens() throws Exception {
        openPersonalLoggedIn();
        joinOnTheWeb(2);
        openServices();
        // The Read tab is the one shown first, and it is empty because the member only joined a
        // service.
        waitUntil("the read tab, empty", () -> home.getString(R.string.no_service_text).equals(emptyText()));
        tab(R.id.btn_service_switch_join);
        // the list is empty until the server's answer comes, which fills the tab shown
        waitUntil("the joined service", () -> "[Book Fair]".equals(titles().toString()));
        tab(R.id.btn_service_switch_read);
        // Switching back to Read clears the titles, which shows a joined service is not listed
        // under both tabs.
        assertEquals("[]", titles().toString());

        tab(R.id.btn_service_switch_join);
        // Child 1 is the first service row, right after the tab row.
        tap(list.getChildAt(1));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), open.getComponent().getClassName());
        Activity service = launch(open);
        WebView web = (WebView) service.findViewById(R.id.web_view_service);
        // The service page loads a URL that carries the service id twice, as path and signId,
        // along with the member's id.
        assertEquals("http://api.bookportal.example/service/2?signId=2&userId=" + MyApplication.instance.member.id,
                shadowOf(web).getLastLoadedUrl());
    }

    /** A service opened from a message is asked about on the server and then listed under Read. */
    @Test
    public void serviceOpenedFromAMessageIsListedUnderRead() {
        // Runs as a guest and never logs in.
        openPersonal();
        tapPersonal(R.id.btn_personal_message);
        final RecyclerView messages = (RecyclerView) ((ViewGroup) page(PersonalFragment.TAG_FRAG_MESSAGE).getView()
                .findViewById(R.id.ptr_message)).getChildAt(0);
        waitUntil("the messages", () -> messages.getChildCount() > 1);
        View club = null;
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView t = (TextView) messages.getChildAt(i).findViewById(R.id.tv_msg_title);
            if ("Reading club".equals(t.getText().toString())) {
                club = messages.getChildAt(i);
            }
        }
        tap(club.findViewById(R.id.rl_msg_accessory));
        // The service page is launched from the message's attachment and closed at once; opening
        // it is what this test expects the server to record as read.
        Activity service = launch(shadowOf(home).getNextStartedActivity());
        tap(service.findViewById(R.id.btn_service_return));
        // Closing the message page returns to the personal page, from which openServices can tap
        // the service button.
        tapPersonal(R.id.btn_personal_return_phone);

        openServices();
        // The message is titled "Reading club" but the service is "Reading Club", so the row shows
        // the service's own name from the server.
        waitUntil("the read service", () -> titles().contains("Reading Club"));
        tab(R.id.btn_service_switch_join);
        assertEquals(home.getString(R.string.no_service_text), emptyText());
    }
}
