/*
 * Starts downloading a book over Wi-Fi, then switches to mobile data and sends the connectivity
 * broadcast. The test expects the loading screen to show the not-Wi-Fi dialog and the download to
 * stop.
 */
package com.bravano.vvportal.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.controller.activity.StartTestBase;
import com.bravano.vvportal.download.DownloadManager;

import org.junit.Test;

/** The store's GlobalReceiver hears that Wi-Fi is gone while a book downloads. */
public class GlobalReceiverTest extends StartTestBase {

    @Test
    public void wifiLostDuringADownloadPausesItAndAsks() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Activity home = startApp();
        tapText(home, "The Quiet Harbour");
        tapText(home, home.getString(R.string.read));
        // Tapping Read only records the intent; launch creates the loading activity from it.
        Activity loading = launch(shadowOf(home.getApplication()).getNextStartedActivity());
        // Waits until the download runs, so the network change hits an active download.
        waitUntil("the download", () -> DownloadManager.getInstance().getThreadDownloadInfo() != null);

        // Wi-Fi drops to mobile data; Android tells the registered receivers
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // setNetwork alone notifies no one; the broadcast is what reaches the receivers.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        View ask = shown(loading, FragmentTag.NOT_WIFI);
        assertTrue(visibleText(ask).contains(home.getString(R.string.not_wifi_msg)));
        // Empty download info is taken as the sign that the download has stopped.
        waitUntil("the download stopped", () -> DownloadManager.getInstance().getThreadDownloadInfo() == null);
    }
}
