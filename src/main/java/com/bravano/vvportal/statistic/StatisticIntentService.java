package com.bravano.vvportal.statistic;

import android.app.IntentService;
import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.entity.StatisticAddToShelf;
import com.bravano.vvportal.statistic.entity.StatisticBookmark;
import com.bravano.vvportal.statistic.entity.StatisticClickAudio;
import com.bravano.vvportal.statistic.entity.StatisticClickLink;
import com.bravano.vvportal.statistic.entity.StatisticClickVideo;
import com.bravano.vvportal.statistic.entity.StatisticFirstWakeSleepApp;
import com.bravano.vvportal.statistic.entity.StatisticOpenCloseBook;
import com.bravano.vvportal.statistic.entity.StatisticShare;
import com.bravano.vvportal.statistic.entity.StatisticViewDetail;
import com.bravano.vvportal.statistic.entity.StatisticViewPage;
import com.bravano.vvportal.statistic.entity.StatisticWakeSleepApp;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores the usage events StatisticWorker sends (one Intent per event, told apart by "key_flag"
 * 0..10) through StatisticDAO, and uploads the stored events once a day or after
 * Const.STATISTIC_INTERVAL_COUNT events, whichever comes first.
 * <p>
 * Upload: one POST of a JSON body (application/json, UTF-8) to Const.STATISTIC_URL:
 * <pre>
 * {"appToken":..., "appIdentifier":..., "companyId":..., "market":..., "version":...,
 *  "data": {"&lt;table&gt;": [{"UI":user_id, "AT":action_time, ...}, ...], ...}}
 * </pre>
 * Tables and their row keys: bookmark (OA UI AT TC BI VS PN AS), share (... PN SI),
 * click_video (... PN MI), click_audio (... PN MI), click_link (... PN LI),
 * view_page (OA UI AT TC BI VS IP PN), open_close_book (OA UI AT TC BI VS PN IP OC),
 * browse_detail and add_to_shelf (OA UI AT TC TI TT), wake_sleep_app (OA UI AT OC),
 * first_wake_sleep_app (OA UI AT OC OV). Keys: OA open_app_id, UI user_id, AT action_time,
 * TC target_company_id, BI book_id, VS book_view_serial_no, PN page number, AS action_status,
 * SI share_id, MI video or audio id, LI link_id, IP is_purchase, OC open_or_close (1 open or
 * wake, 0 close or sleep), TI target_id, TT target_type_id, OV old_version.
 * A 2xx answer counts as received: the sent rows are deleted (StatisticDAO.deleteStatisticTable
 * by "UI" and "AT") and the counters restart. Otherwise everything stays for the next try.
 */
public class StatisticIntentService extends IntentService {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public StatisticIntentService() {
        super("StatisticIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            saveEvent(intent);
        } catch (Exception e) {
            // e.g. no member yet, or a database error: the event is lost, the app goes on
            LogTool.error(e);
            return;
        }

        int count = PrefsWorker.getStatisticSendCount() + 1;
        PrefsWorker.putStatisticSendCount(count);
        long now = System.currentTimeMillis() / 1000;
        boolean timeReached = now - PrefsWorker.getStatisticSendTime() >= Const.STATISTIC_INTERVAL_TIME_AT_SEC;
        if ((count >= Const.STATISTIC_INTERVAL_COUNT || timeReached) && RequestWorker.networkIsAvailable()) {
            try {
                if (upload()) {
                    PrefsWorker.putStatisticSendTime(now);
                    PrefsWorker.putStatisticSendCount(0);
                }
            } catch (Exception e) {
                LogTool.error(e);
            }
        }
    }

    /**
     * key_flag: 0 bookmark, 1 share, 2 video, 3 audio, 4 link, 5 view page, 6 open/close book,
     * 7 view detail, 8 add to bookshelf, 9 wake/sleep, 10 first wake/sleep of a session.
     */
    private void saveEvent(Intent intent) throws SQLException {
        StatisticDAO dao = StatisticDAO.getInstance();
        int flag = intent.getIntExtra("key_flag", -1);

        int companyId = intent.getIntExtra("key_company_id", 0);
        int bookId = intent.getIntExtra("key_book_id", 0);
        long serial = intent.getLongExtra("key_book_view_serial", 0);
        int pageNo = intent.getIntExtra("key_page_no", 0);

        switch (flag) {
            case 0:
                dao.insertBookmark(companyId, bookId, serial, pageNo, intent.getIntExtra("key_bookmark_action", 0));
                break;
            case 1:
                dao.insertShare(companyId, bookId, serial, pageNo, intent.getIntExtra("key_share_id", 0));
                break;
            case 2:
                dao.insertClickVideo(companyId, bookId, serial, pageNo, intent.getIntExtra("key_video_id", 0));
                break;
            case 3:
                dao.insertClickAudio(companyId, bookId, serial, pageNo, intent.getIntExtra("key_audio_id", 0));
                break;
            case 4:
                dao.insertClickLink(companyId, bookId, serial, pageNo, intent.getIntExtra("key_link_id", 0));
                break;
            case 5:
                dao.insertViewPage(companyId, bookId, serial, toInt(intent.getBooleanExtra("key_is_buy", false)), pageNo);
                break;
            case 6:
                dao.insertOpenCloseBook(companyId, bookId, pageNo, serial,
                        toInt(intent.getBooleanExtra("key_is_buy", false)),
                        toInt(intent.getBooleanExtra("key_is_open", false)));
                break;
            case 7:
                dao.insertBrowseDetail(companyId, intent.getIntExtra("key_target_id", 0), intent.getIntExtra("key_type", 0));
                break;
            case 8:
                dao.insertAddToShelf(companyId, intent.getIntExtra("key_target_id", 0), intent.getIntExtra("key_type", 0));
                break;
            case 9:
                dao.insertWakeSleepApp(toInt(intent.getBooleanExtra("key_wake", false)), intent.getLongExtra("key_time", 0));
                break;
            case 10:
                dao.insertFirstWakeSleepApp(toInt(intent.getBooleanExtra("key_wake", false)), intent.getLongExtra("key_time", 0));
                break;
            default:
                throw new IllegalArgumentException("unknown statistic flag " + flag);
        }
    }

    /**
     * Sends all stored events. Returns true when the server took them (or there was nothing to
     * send); the sent rows are then deleted.
     */
    private boolean upload() throws SQLException, JSONException, IOException {
        Map<String, JSONArray> tables = readAllTables();

        JSONObject data = new JSONObject();
        boolean empty = true;
        for (Map.Entry<String, JSONArray> entry : tables.entrySet()) {
            if (entry.getValue().length() > 0) {
                data.put(entry.getKey(), entry.getValue());
                empty = false;
            }
        }
        if (empty) {
            return true;
        }

        JSONObject body = new JSONObject();
        MyApplication app = MyApplication.instance;
        body.put("appToken", app.appInfo.appToken);
        body.put("appIdentifier", app.appInfo.appIdentifier);
        body.put("companyId", app.appInfo.companyId);
        body.put("market", app.marketFlag);
        body.put("version", app.appInfo.curVersionName);
        body.put("data", data);

        if (!post(body.toString())) {
            return false;
        }

        StatisticDAO dao = StatisticDAO.getInstance();
        for (Map.Entry<String, JSONArray> entry : tables.entrySet()) {
            if (entry.getValue().length() > 0) {
                dao.deleteStatisticTable(entry.getKey(), entry.getValue());
            }
        }
        return true;
    }

    private Map<String, JSONArray> readAllTables() throws SQLException, JSONException {
        StatisticDAO dao = StatisticDAO.getInstance();
        Map<String, JSONArray> tables = new LinkedHashMap<String, JSONArray>();

        JSONArray array = new JSONArray();
        for (StatisticBookmark s : dao.getBookmark()) {
            array.put(bookRow(s.openAppId, s.userId, s.actionTime, s.targetCompanyId, s.bookId, s.bookViewSerialNo)
                    .put("PN", s.actionPageNo).put("AS", s.actionStatus));
        }
        tables.put("bookmark", array);

        array = new JSONArray();
        for (StatisticShare s : dao.getShare()) {
            array.put(bookRow(s.openAppId, s.userId, s.actionTime, s.targetCompanyId, s.bookId, s.bookViewSerialNo)
                    .put("PN", s.actionPageNo).put("SI", s.shareId));
        }
        tables.put("share", array);

        array = new JSONArray();
        for (StatisticClickVideo s : dao.getClickVideo()) {
            array.put(bookRow(s.openAppId, s.userId, s.actionTime, s.targetCompanyId, s.bookId, s.bookViewSerialNo)
                    .put("PN", s.actionPageNo).put("MI", s.actionMovId));
        }
        tables.put("click_video", array);

        array = new JSONArray();
        for (StatisticClickAudio s : dao.getClickAudio()) {
            array.put(bookRow(s.openAppId, s.userId, s.actionTime, s.targetCompanyId, s.bookId, s.bookViewSerialNo)
                    .put("PN", s.actionPageNo).put("MI", s.actionMp3Id));
        }
        tables.put("click_audio", array);

        array = new JSONArray();
        for (StatisticClickLink s : dao.getClickLink()) {
            array.put(bookRow(s.openAppId, s.userId, s.actionTime, s.targetCompanyId, s.bookId, s.bookViewSerialNo)
                    .put("PN", s.actionPageNo).put("LI", s.actionLinkId));
        }
        tables.put("click_link", array);

        array = new JSONArray();
        for (StatisticViewPage s : dao.getViewPage()) {
            array.put(bookRow(s.openAppId, s.userId, s.actionTime, s.targetCompanyId, s.bookId, s.bookViewSerialNo)
                    .put("IP", s.isPurchase).put("PN", s.pageNo));
        }
        tables.put("view_page", array);

        array = new JSONArray();
        for (StatisticOpenCloseBook s : dao.getOpenCloseBook()) {
            array.put(bookRow(s.openAppId, s.userId, s.actionTime, s.targetCompanyId, s.bookId, s.bookViewSerialNo)
                    .put("PN", s.actionPageNo).put("IP", s.isPurchase).put("OC", s.openOrClose));
        }
        tables.put("open_close_book", array);

        array = new JSONArray();
        for (StatisticViewDetail s : dao.getBrowseDetail()) {
            array.put(row(s.openAppId, s.userId, s.actionTime)
                    .put("TC", s.targetCompanyId).put("TI", s.targetId).put("TT", s.targetTypeId));
        }
        tables.put("browse_detail", array);

        array = new JSONArray();
        for (StatisticAddToShelf s : dao.getAddToShelf()) {
            array.put(row(s.openAppId, s.userId, s.actionTime)
                    .put("TC", s.targetCompanyId).put("TI", s.targetId).put("TT", s.targetTypeId));
        }
        tables.put("add_to_shelf", array);

        array = new JSONArray();
        for (StatisticWakeSleepApp s : dao.getWakeSleepApp()) {
            array.put(row(s.openAppId, s.userId, s.actionTime).put("OC", s.openOrClose));
        }
        tables.put("wake_sleep_app", array);

        array = new JSONArray();
        for (StatisticFirstWakeSleepApp s : dao.getFirstWakeSleepApp()) {
            array.put(row(s.openAppId, s.userId, s.actionTime).put("OC", s.openOrClose).put("OV", s.oldVersion));
        }
        tables.put("first_wake_sleep_app", array);

        return tables;
    }

    private static JSONObject row(String openAppId, int userId, long actionTime) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("OA", openAppId);
        o.put("UI", userId);
        o.put("AT", actionTime);
        return o;
    }

    private static JSONObject bookRow(String openAppId, int userId, long actionTime, int targetCompanyId,
                                      int bookId, long bookViewSerialNo) throws JSONException {
        return row(openAppId, userId, actionTime)
                .put("TC", targetCompanyId).put("BI", bookId).put("VS", bookViewSerialNo);
    }

    private static int toInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * POSTs the JSON text; true on a 2xx answer.
     */
    private boolean post(String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(Const.STATISTIC_URL).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }
}
