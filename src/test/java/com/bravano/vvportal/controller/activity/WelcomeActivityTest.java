/*
 * Covers the app's start from WelcomeActivity against StubServer. A normal start registers the
 * install and ends on BookStoreActivity. Three failures are checked: server unreachable, token
 * refused and no external storage. Each must quit with exit status 0 without starting another
 * activity. Exits are caught by exitStatusOf, which turns the app's System.exit into a returned
 * status, and the delays before quitting are run with idleFor on the main looper clock instead of
 * real waits.
 */
package com.bravano.vvportal.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class WelcomeActivityTest extends StartTestBase {

    @Test
    public void startRegistersTheInstallAndOpensTheBookStore() {
        // The app type set on the server before start is the one the app stores in appInfo; a
        // non-null member shows that registration produced a member record.
        server.setAppType(3);
        Activity home = startApp();
        assertTrue(home instanceof BookStoreActivity);
        assertEquals(3, MyApplication.instance.appInfo.appType);
        assertTrue(MyApplication.instance.member != null);
    }

    /** The server can't be reached: the network toast, then the app quits after 4 s. */
    @Test
    public void serverDownShowsTheNetworkErrorAndQuits() {
        // With the server stopped, the first request fails; finally restarts it and stores the new
        // instance in server so later tests reach a live one.
        StubServer.stop();
        try {
            final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            waitUntil("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(welcome.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
            // The quit is delayed: advancing the looper 4000 ms runs it, and exitStatusOf reports
            // status 0.
            assertEquals(0, exitStatusOf(() -> idleFor(4000)));
            assertNull(shadowOf(welcome).getNextStartedActivity());
        } finally {
            server = StubServer.start();
        }
    }

    /** The server refuses the install's token: the error toast, then the app quits. */
    @Test
    public void refusedTokenShowsTheAppErrorAndQuits() {
        // With tokens refused, the start stops at the token step, so member stays null and the
        // app_error toast shows instead of the network one.
        server.refuseTokens(true);
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(welcome.getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
        assertNull(MyApplication.instance.member);
        assertEquals(0, exitStatusOf(() -> idleFor(4000)));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /** No storage: only the quit dialog, no call to the server; its button quits. */
    @Test
    public void noStorageShowsTheQuitDialog() {
        // Removed media fails the storage check before any request, which is why the server's
        // device list stays empty and no toast appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The clock runs 5 s without exitStatusOf around it, so the app must not quit on its own
        // on this path.
        idleFor(5000);
        DialogFragment dialog = (DialogFragment) welcome.getFragmentManager().findFragmentByTag("dialog_alert");
        assertNotNull(dialog);
        String text = visibleText(dialog.getDialog().getWindow().getDecorView());
        assertTrue(text, text.contains(welcome.getString(R.string.sd_card_error)));
        assertTrue(server.devices().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // The dialog's positive button is what triggers the quit, with status 0.
        assertEquals(0, exitStatusOf(() -> dialog.getDialog().findViewById(R.id.alert_dialog_btn_pos).performClick()));
    }
}
