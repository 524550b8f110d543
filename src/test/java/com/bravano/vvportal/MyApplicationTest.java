package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.controller.activity.StartTestBase;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.PrefsWorker;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The housekeeping of the app's start (MyApplication.onCreate). */
public class MyApplicationTest extends StartTestBase {

    /** An install of the old version: its two databases and downloaded books, none of this version's settings. */
    @Test
    public void firstStartAfterTheOldVersionRemovesItsData() throws Exception {
        MyApplication.instance.openOrCreateDatabase("startiadownload.db", 0, null).close();
        MyApplication.instance.openOrCreateDatabase("vvportal_2_2.db", 0, null).close();
        File oldBook = new File(FileTool.getBookDir(), "7");
        assertTrue(oldBook.mkdirs());
        Field prefs = PrefsWorker.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().clear().commit();

        MyApplication app = restartProcess();
        waitUntil("the old data removed", PrefsWorker::isOldDatabaseDelete);
        waitUntil("the old books removed", () -> !oldBook.exists());
        assertFalse(Arrays.asList(app.databaseList()).contains("startiadownload.db"));
        assertFalse(Arrays.asList(app.databaseList()).contains("vvportal_2_2.db"));
        // no market flag stored and none in the apk: "1", stored for the next starts
        assertEquals("1", app.marketFlag);
        assertEquals("1", PrefsWorker.getMarketFlag());
    }

    /** The process ended while a book waited for its download: the next start sets it to stopped. */
    @Test
    public void nextStartStopsADownloadLeftRunning() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Activity home = startApp();
        tapText(home, "The Quiet Harbour");
        tapText(home, home.getString(R.string.read));
        Activity loading = launch(shadowOf(home.getApplication()).getNextStartedActivity());
        shown(loading, FragmentTag.NOT_WIFI);
        int member = MyApplication.instance.member.id;
        assertEquals(4, ViewerDAO.getInstance().getDownloadInfo(101, member).pdfStatus);

        restartProcess();
        waitUntil("the download stopped", () -> ViewerDAO.getInstance().getDownloadInfo(101, member).pdfStatus == 2);
    }
}
