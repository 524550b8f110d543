/*
 * Checks that book-detail events are stored in StatisticDAO's tables and reach the stub server
 * only after the upload interval has passed. A successful upload clears the rows and the send
 * count; a failed one keeps both. aDayPassed moves the last send time back by exactly the
 * interval, so the next service run finds it due.
 */
package com.bravano.vvportal.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.StartTestBase;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.worker.PrefsWorker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import stubserver.StubServer;

/** Usage events are stored by StatisticIntentService and uploaded once a day. */
public class StatisticTest extends StartTestBase {

    /** The last upload was a day ago. */
    private static void aDayPassed() {
        // The stored time is in seconds; for example, a clock of 1000000 s and an interval of
        // 86400 s store 913600.
        PrefsWorker.putStatisticSendTime(System.currentTimeMillis() / 1000 - Const.STATISTIC_INTERVAL_TIME_AT_SEC);
    }

    private static int storedRows() throws Exception {
        StatisticDAO dao = StatisticDAO.getInstance();
        // Counts only the two tables that these tests fill: detail views and add-to-shelf.
        return dao.getBrowseDetail().size() + dao.getAddToShelf().size();
    }

    @Test
    public void storedEventsReachTheServerAndLeaveTheTables() throws Exception {
        Activity home = startApp();
        tapText(home, "The Quiet Harbour");
        waitUntil("the book's detail", () -> findText(home.getWindow().getDecorView(), "978-7-0000-0101-1") != null);
        // Runs the service that stores the detail-view event; with the interval not yet passed,
        // nothing is sent.
        runStartedServices();
        // the detail view is kept, not yet sent (99 events or a day since the last upload)
        assertEquals(1, storedRows());
        assertTrue(server.received().isEmpty());

        // Makes the interval due before the next event, so storing that event also triggers the
        // upload.
        aDayPassed();
        tap(home.findViewById(R.id.btn_book_detail_add_collection));
        // Runs the services on every poll, because the upload may be started after an earlier run.
        waitUntil("the add-to-shelf event", () -> {
            runStartedServices();
            return !server.received().isEmpty();
        });

        List<StubServer.Received> received = server.received();
        assertEquals(1, received.size());
        assertEquals("statistic", received.get(0).kind);
        // The body holds the app token and a data object with one array per table.
        JSONObject body = new JSONObject(received.get(0).text());
        assertEquals(MyApplication.instance.appInfo.appToken, body.getString("appToken"));
        JSONObject data = body.getJSONObject("data");
        assertEquals(101, data.getJSONArray("browse_detail").getJSONObject(0).getInt("TI"));
        assertEquals(101, data.getJSONArray("add_to_shelf").getJSONObject(0).getInt("TI"));
        assertEquals(MyApplication.instance.member.id, data.getJSONArray("add_to_shelf").getJSONObject(0).getInt("UI"));
        // A successful upload empties both tables and resets the send count to 0.
        assertEquals(0, storedRows());
        assertEquals(0, PrefsWorker.getStatisticSendCount());
    }

    /** The server can't be reached: the events stay for the next upload. */
    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        Activity home = startApp();
        tapText(home, "The Quiet Harbour");
        waitUntil("the book's detail", () -> findText(home.getWindow().getDecorView(), "978-7-0000-0101-1") != null);
        aDayPassed();
        // With the server stopped, the upload fails; the finally block restarts it and stores the
        // new instance in server even when runStartedServices throws.
        StubServer.stop();
        try {
            runStartedServices();
        } finally {
            server = StubServer.start();
        }
        assertEquals(1, storedRows());
        // The send count stays at 1 instead of being reset, as it is after a success.
        assertEquals(1, PrefsWorker.getStatisticSendCount());
        assertTrue(server.received().isEmpty());
    }
}
