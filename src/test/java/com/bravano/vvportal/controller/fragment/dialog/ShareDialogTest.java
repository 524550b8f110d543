/*
 * Checks that tapping a WeChat button in the share dialog hands WeChat's API one new
 * SendMessageToWX request, and that one share statistic row is then stored. Both the book detail
 * and the reader reach the dialog, and share() taps the chosen button there. The statistic is read
 * only after runStartedServices, once the started services have run.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.StartTestBase;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.statistic.entity.StatisticShare;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.util.List;

/** Sharing a book to WeChat from the book detail and from the reader, down to the share statistic. */
public class ShareDialogTest extends StartTestBase {

    /** Opens "The Quiet Harbour" in the store, taps Share and taps this button of the share dialog. */
    private static SendMessageToWX.Req shareFromDetail(int button) {
        Activity home = startApp();
        tapText(home, "The Quiet Harbour");
        // The ISBN text shows only once the detail page has its data, so Share is not tapped on an
        // empty page.
        waitUntil("the book's detail", () -> findText(home.getWindow().getDecorView(), "978-7-0000-0101-1") != null);
        tap(home.findViewById(R.id.btn_share_book_detail));
        return share(home, button);
    }

    /** Taps this button of the share dialog that shows in the activity; returns what WeChat got. */
    private static SendMessageToWX.Req share(Activity a, int button) {
        View dialog = shown(a, "vvp_share");
        // The request from before the tap is kept so that a request left over from earlier cannot
        // pass as this tap's.
        BaseReq before = WXAPIFactory.getLastRequest();
        tap(dialog.findViewById(button));
        BaseReq sent = WXAPIFactory.getLastRequest();
        // Compares identity: the tap must have produced a new request object.
        assertNotSame(before, sent);
        return (SendMessageToWX.Req) sent;
    }

    @Test
    public void shareToAFriendSendsTheBookAndCountsTheShare() throws Exception {
        SendMessageToWX.Req req = shareFromDetail(R.id.btn_share_weixin_friend);
        // The friend button sends to a chat session; the group button in the next test sends to
        // the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("The Quiet Harbour", req.message.title);
        assertEquals("A fishing town waits out a long winter.", req.message.description);
        assertEquals("http://api.bookportal.example/share/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // Runs the services the share started, which are expected to write the statistic row read
        // below.
        runStartedServices();
        List<StatisticShare> shares = StatisticDAO.getInstance().getShare();
        // Exactly one row: a second row would mean the share was counted twice.
        assertEquals(1, shares.size());
        assertEquals(101, shares.get(0).bookId);
        assertEquals(301, shares.get(0).shareId);
        assertEquals(MyApplication.instance.member.id, shares.get(0).userId);
    }

    /** The timeline shows the intro as the title. */
    @Test
    public void shareToTheTimelineTitlesWithTheIntro() {
        SendMessageToWX.Req req = shareFromDetail(R.id.btn_share_weixin_group);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("A fishing town waits out a long winter.", req.message.title);
        // A thumbnail may be absent, but an empty byte array fails.
        assertTrue(req.message.thumbData == null || req.message.thumbData.length > 0);
    }

    @Test
    public void shareFromTheReaderCountsTheSharedPage() throws Exception {
        Activity reader = openReader(startApp(), "The Quiet Harbour");
        // Opens the reader's toolbar, then its More menu, where the Share button is.
        tap(reader.findViewById(R.id.btn_switch_tool));
        tap(reader.findViewById(R.id.btn_footer_more));
        tap(reader.findViewById(R.id.btn_footer_share));
        SendMessageToWX.Req req = share(reader, R.id.btn_share_weixin_friend);
        assertEquals("The Quiet Harbour", req.message.title);

        runStartedServices();
        List<StatisticShare> shares = StatisticDAO.getInstance().getShare();
        assertEquals(1, shares.size());
        assertEquals(101, shares.get(0).bookId);
        // No page is turned between opening the reader and sharing, so the row records page 1.
        assertEquals(1, shares.get(0).actionPageNo);
        // The row must carry the serial number of the reader's current book state.
        assertEquals(ViewerBookState.getInstance().serialNo, shares.get(0).bookViewSerialNo);
    }
}
