package com.bravano.vvportal.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The system messages, reading them and their attachments. A tall phone shows them all. */
@Config(qualifiers = "w360dp-h1600dp")
public class MessageFragmentTest extends PersonalTestBase {

    private RecyclerView list;

    /**
     * Opens the messages of the personal page, as a guest, once the server's messages are listed.
     * The personal page's own fetch (its unread count, all the messages being unread) ends first,
     * as a user sees the count before tapping; a message page opened while it runs fetches again.
     */
    private void openMessages(final int count) {
        openPersonal();
        waitUntil("the unread count", () -> String.valueOf(count).equals(badge().getText().toString()));
        tapPersonal(R.id.btn_personal_message);
        list = (RecyclerView) ((ViewGroup) page(PersonalFragment.TAG_FRAG_MESSAGE).getView()
                .findViewById(R.id.ptr_message)).getChildAt(0);
        if (list == null) {
            throw new AssertionError("no list");
        }
        waitUntil(count + " messages", () -> titles().size() == count);
    }

    private List<String> titles() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_msg_title);
            if (title != null) {
                t.add(title.getText().toString());
            }
        }
        return t;
    }

    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_msg_title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no message " + title);
    }

    private TextView badge() {
        return (TextView) personal().getView().findViewById(R.id.tv_personal_message_count);
    }

    /** The server's messages are listed, newest first. */
    @Test
    public void listsTheServerMessages() {
        openMessages(5);
        assertEquals("[Share, Reading club, New book set, New book, Welcome]", titles().toString());
        assertTrue(row("Welcome").findViewById(R.id.ic_msg_read_flag).isShown());
    }

    /**
     * A message sent after the list was fetched comes by pulling the list down: the app asks the
     * server at most once an hour unless pulled.
     */
    @Test
    public void pullingDownFetchesANewMessage() {
        openMessages(5);
        // sent now: the server sends what is new since the list's last fetch
        addMessage(0, 5, "Just in", "A message sent a moment ago.").put("sendTime", System.currentTimeMillis() / 1000);
        View ptr = page(PersonalFragment.TAG_FRAG_MESSAGE).getView().findViewById(R.id.ptr_message);
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 500; y += 50) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
        waitUntil("the new message", () -> titles().contains("Just in"));
    }

    /** Tapping an unread message marks it read here and on the server, and lowers the badge. */
    @Test
    public void readingAMessageMarksItRead() {
        openMessages(5);
        waitUntil("the badge", () -> "5".equals(badge().getText().toString()));
        tap(row("Welcome"));
        assertFalse(row("Welcome").findViewById(R.id.ic_msg_read_flag).isShown());
        assertEquals("4", badge().getText().toString());
        final int me = MyApplication.instance.member.id;
        waitUntil("the server to know", () -> server.readMessages(me).contains(1));
    }

    /** A link attached to a message opens in the browser. */
    @Test
    public void linkAttachmentOpensTheBrowser() {
        openMessages(5);
        tap(row("Share").findViewById(R.id.rl_msg_accessory));
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://api.bookportal.example/share/"), view.getData());
    }

    /** A book for sale attached to a message has a buy button, which opens the pay dialog. */
    @Test
    public void bookForSaleAttachmentOffersToBuyIt() {
        openMessages(5);
        waitUntil("the buy button", () -> row("New book").findViewById(R.id.btn_msg_accessory_buy).isShown());
        tap(row("New book").findViewById(R.id.btn_msg_accessory_buy));
        waitUntil("the pay dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.PAY) != null);
        waitUntil("the book in the pay dialog", () -> visibleText(home.getFragmentManager().findFragmentByTag(FragmentTag.PAY).getView()).contains("Stars Over the Valley"));
    }

    /** An activation code attached to a message is redeemed, and the purchases show the book. */
    @Test
    public void codeAttachmentIsRedeemed() {
        Map<String, Object> gift = addMessage(0, 1, "A gift", "A Year of Birds, with our thanks.");
        gift.put("item", 104);
        gift.put("code", "GIFT-104");
        server.addActivationCode("GIFT-104", 1, 104);

        openMessages(6);
        tap(row("A gift").findViewById(R.id.rl_msg_accessory));
        waitUntil("the purchases", () -> personal().getChildFragmentManager().findFragmentByTag(PersonalFragment.TAG_FRAG_PURCHASE) != null);
        assertEquals(home.getString(R.string.activate_success), toast());
        assertTrue(server.hasPurchase(MyApplication.instance.member.id, 1, 104));
    }
}
