/*
 * Fetches a book's view metadata from the server and stores it locally, then, when the metadata
 * names a media bundle, fetches that bundle and replaces the book's link settings, page background
 * music, menu, links and media rows. Control runs from getBookViewInfo to parseBookViewInfo, then
 * to getBookJsonZip and its five parsers in a fixed order, and ends in requestFinish on success or
 * requestError on any failure, which tells DownloadManager to stop that book. Each network request
 * is sent only when DownloadManager reports the item as its last item. getUpdateInfo is a separate
 * entry point that asks whether a downloaded book has an update and reports the answer to
 * DownloadManager.
 */
package com.bravano.vvportal.download.api;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.viewer.viewerentity.BookLink;
import com.bravano.vvportal.viewer.viewerentity.BookMedia;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;
import com.bravano.vvportal.viewer.viewerentity.PageBGM;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRequestManager {

    /**
     * volatile makes sure a thread that sees a non-null instance also sees it fully constructed,
     * which the unlocked first check in getInstance relies on.
     */
    private static volatile DownloadRequestManager instance;

    private DownloadRequestManager() {};

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check inside it stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static DownloadRequestManager getInstance() {
        if(instance==null){
            synchronized (DownloadRequestManager.class){
                if(instance==null){
                    instance = new DownloadRequestManager();
                }
            }
        }
        return instance;
    }

    private boolean whetherSendRequest(DownloadInfo item) {
        // Acts as the gate for both network requests; when it returns false the request is not
        // sent, no callback runs, and neither requestFinish nor requestError is called for that
        // item.
        return DownloadManager.getInstance().isLastItem(item);
    }

    public void getBookViewInfo(final DownloadInfo item) {

        // The if governs the whole request call below, despite the blank line between them.
        if(whetherSendRequest(item))

        DownloadRequestModel.getInstance().getBookViewInfo(item.bookId, item.bookIdentifier, item.bookCompanyIdentifier, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                // Parsing and database writes are handed to the application's executor instead of
                // running inside the network callback; any exception there, including JSON or SQL
                // errors, turns into requestError so the download is stopped.
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parseBookViewInfo(response, item);
                        } catch (Exception e) {
                            requestError(item.bookId, item.memberId);
                            LogTool.error(e);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                requestError(item.bookId, item.memberId);
            }
        });
    }

    private void parseBookViewInfo(String response, DownloadInfo item) throws JSONException, SQLException {
        JSONObject json = new JSONObject(response);
        // A missing or non-numeric status reads as 0, which matches neither branch below and ends
        // in requestError.
        int status = json.optInt("status");
        if (status == 1) {
            JSONObject jsonObj = json.optJSONObject("book");
            if (jsonObj != null) {
                int bookId=jsonObj.optInt("book_id");
                int bookPage=jsonObj.optInt("book_page");
                int bookTrial=jsonObj.optInt("book_trial");
                long bookSize=jsonObj.optLong("book_size");
                int bookWidth=jsonObj.optInt("book_width");
                int bookHeight=jsonObj.optInt("book_height");
                int bookBgm=jsonObj.optInt("book_bgm");
                String bookBgmStart=jsonObj.optString("book_bgm_start");
                String bookBgmEnd=jsonObj.optString("book_bgm_end");
                int bookBgmLoop=jsonObj.optInt("book_bgm_loop");
                int bookPageBgmLoop=jsonObj.optInt("book_page_bgm_loop");
                int bookDisplay=jsonObj.optInt("book_display");
                int bookMenuVisible=jsonObj.optInt("book_menu_visible");

                String companyIdentifier = jsonObj.optString("company_identifier");
                String bookIdentifier = jsonObj.optString("book_identifier");

                // Base path shared by every file of the book; for example company identifier "abc"
                // and book identifier "b1" give "files/abc/pdf/b1", and the font, bundle and PDF
                // URLs below append one file name to it.
                String fileUrl = "files/" + companyIdentifier + "/" + "pdf" + "/" + bookIdentifier;

                JSONObject bookParseFiles = jsonObj.optJSONObject("book_parse_file_name");
                if (bookParseFiles != null) {
                    String keyaNm = bookParseFiles.optString("keya_nm");
                    String authMappingNm = bookParseFiles.optString("auth_mapping_nm");
                    String pdfMappingNm = bookParseFiles.optString("pdf_mapping_nm");
                    String authNm = bookParseFiles.optString("auth_nm");
                    String pdfNm = bookParseFiles.optString("pdf_nm");
                    String fontNm = bookParseFiles.optString("font_nm");
                    String mediaNm = bookParseFiles.optString("media_nm");
                    String firstPdfNm = bookParseFiles.optString("first_pdf_nm");

                    String fontUrl = fileUrl + "/" + fontNm;
                    String bigZipUrl = fileUrl + "/" + keyaNm;
                    String mediaDataUrl = fileUrl + "/" + mediaNm;
                    String bigPdfUrl = fileUrl + "/" + pdfNm;
                    String firstPdfUrl = fileUrl + "/" + firstPdfNm;

                    int bookType = jsonObj.optInt("book_type");

                    long bookUpdateTime = jsonObj.optLong("book_bgm_update_time");

                    BookInfo bookInfo = new BookInfo(bookId, bookPage, bookTrial, bookSize, bookWidth, bookHeight, bookBgm, bookBgmStart, bookBgmEnd, bookBgmLoop, bookPageBgmLoop, bookDisplay, bookMenuVisible, fontUrl, fileUrl, bookType, bookUpdateTime,
                            bigZipUrl, bigPdfUrl, firstPdfUrl, pdfMappingNm, authNm, authMappingNm);

                    // The BookInfo has to be stored before the bundle is parsed, because
                    // mediaListParseFromZip reads it back by book id to build media URLs.
                    ViewerDAO.getInstance().resetBookInfo(bookInfo);

                    // With no media bundle name the book is complete at this point; otherwise
                    // requestFinish is deferred until the bundle has been fetched and parsed.
                    if (!TextUtils.isEmpty(mediaNm)) {
                        getBookJsonZip(item, bookInfo, mediaDataUrl);
                    } else {
                        requestFinish(item);
                    }
                } else {
                    requestError(item.bookId, item.memberId);
                }
            } else {
                requestError(item.bookId, item.memberId);
            }
        }
        else if (status == Const.BOOK_INVALID_CODE) {
            // An invalid book gets a local "book_invalid" broadcast so listeners can react, and it
            // still goes through requestError to stop the download.
            BroadcastTool.sendLocalBroadcast(new Intent("book_invalid"));
            requestError(item.bookId, item.memberId);
        } else {
            requestError(item.bookId, item.memberId);
        }
    }


    private void getBookJsonZip(final DownloadInfo item, final BookInfo bookInfo, String mediaDataUrl) {
        if(whetherSendRequest(item))

        DownloadRequestModel.getInstance().getBookJsonZip(bookInfo, item.bookId, mediaDataUrl, new ITypeRequestListener() {
            @Override
            public void onResponse(final String[] responseArr) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The response array is read by position, so the order of the five
                            // sections is fixed: link settings, page BGM, menu, links, media. An
                            // array shorter than five throws, which is caught below and stops the
                            // download. Because each parser commits its own delete and insert, a
                            // failure partway leaves the earlier sections already replaced.
                            linkSettingParseFromZip(responseArr[0], item);
                            bookPageBgmParseFromZip(responseArr[1], item);
                            bookMenuParseFromZip(responseArr[2], item);
                            linkListParseFromZip(responseArr[3], item);
                            mediaListParseFromZip(responseArr[4], item);
                            requestFinish(item);
                        } catch (Exception e) {
                            requestError(item.bookId, item.memberId);
                            LogTool.error(e);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                requestError(item.bookId, item.memberId);
            }
        });
    }

    private void linkSettingParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {

        // Existing rows for the book are deleted before the empty check, so an empty section
        // leaves the book with no link settings rather than keeping the old ones.
        ViewerDAO.getInstance().deleteLinkSettingById(item.bookId);

        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<LinkSetting> settingArr = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject returns null for an element that is not an object, so such
                // elements are skipped instead of failing the parse.
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int linkBookId = jsonObj.optInt("link_book_id");
                    int linkType = jsonObj.optInt("link_type");
                    int linkDisplay = jsonObj.optInt("link_display");
                    int linkBlink = jsonObj.optInt("link_blink");
                    String linkBorderColor = jsonObj.optString("link_border_color");
                    String linkFillColor = jsonObj.optString("link_fill_color");
                    int linkBorderOpacity = jsonObj.optInt("link_border_opacity");
                    int linkFillOpacity = jsonObj.optInt("link_fill_opacity");
                    LinkSetting ls = new LinkSetting(linkBookId, linkType, linkDisplay, linkBorderColor, linkFillColor, linkBorderOpacity, linkFillOpacity, linkBlink);
                    settingArr.add(ls);
                }
            }
            ViewerDAO.getInstance().insertLinkSetting(settingArr);
        }
    }

    private void bookPageBgmParseFromZip(String jsonZipStr, DownloadInfo item) throws JSONException, SQLException {
        // Deletes before parsing, like the other section parsers; an empty section clears the
        // book's page BGM rows.
        ViewerDAO.getInstance().deletePageBGMById(item.bookId);

        if (!TextUtils.isEmpty(jsonZipStr)) {
            JSONArray jsonArray = new JSONArray(jsonZipStr);
            ArrayList<PageBGM> pageBgmArr = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int bgmId = jsonObj.optInt("bgm_id");
                    int bgmBookId = jsonObj.optInt("bgm_book_id");
                    int bgmMediaId = jsonObj.optInt("bgm_media_id");
                    String bgmStart = jsonObj.optString("bgm_start");
                    String bgmEnd = jsonObj.optString("bgm_end");
                    int bgmBookPage = jsonObj.optInt("bgm_book_page");
                    PageBGM pb = new PageBGM(bgmId, bgmBookId, bgmMediaId, bgmStart, bgmEnd, bgmBookPage);
                    pageBgmArr.add(pb);
                }
            }
            ViewerDAO.getInstance().insertPageBGM(pageBgmArr);
        }
    }

    private void bookMenuParseFromZip(String jsonZipStr, DownloadInfo item) throws JSONException, SQLException {

        // Old menu rows are removed first, so an empty section leaves the book without a menu.
        ViewerDAO.getInstance().deleteBookMenuById(item.bookId);

        if (!TextUtils.isEmpty(jsonZipStr)) {
            ArrayList<BookMenu> menuArr = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonZipStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int menuBookId = jsonObj.optInt("menu_book_id");
                    int menuLevel = jsonObj.optInt("menu_level");
                    int menuPage = jsonObj.optInt("menu_page");
                    int menuOrder = jsonObj.optInt("menu_order");
                    String menuValue = jsonObj.optString("menu_value");
                    BookMenu bm = new BookMenu(menuBookId, menuLevel, menuPage, menuOrder, menuValue);
                    menuArr.add(bm);
                }
            }

            ViewerDAO.getInstance().insertBookMenu(menuArr);
        }
    }

    private void linkListParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {

        // Clears the book's links before reading; an empty section leaves none.
        ViewerDAO.getInstance().deleteBookLinkById(item.bookId);

        if (!TextUtils.isEmpty(response)) {
            JSONObject json = new JSONObject(response);
            ArrayList<BookLink> linkArr = new ArrayList<>();
            // Links are grouped in the object under the keys "1" through "6"; any other key is
            // ignored and a missing key is skipped.
            for (int i = 1; i <= 6; i++) {
                JSONArray jsonArray = json.optJSONArray(String.valueOf(i));
                if (jsonArray != null) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        // Unlike the other parsers, getJSONObject throws on a non-object element,
                        // which aborts the whole bundle parse and ends in requestError.
                        JSONObject jsonObj = jsonArray.getJSONObject(j);
                        int linkId = jsonObj.optInt("link_id");
                        int linkBookId = jsonObj.optInt("link_book_id");
                        int linkPage = jsonObj.optInt("link_page");
                        int linkPositionX = jsonObj.optInt("link_position_x");
                        int linkPositionY = jsonObj.optInt("link_position_y");
                        int linkPositionW = jsonObj.optInt("link_position_w");
                        int linkPositionH = jsonObj.optInt("link_position_h");
                        int linkShowType = jsonObj.optInt("link_show_type");
                        String linkShowValue = jsonObj.optString("link_show_value");
                        int linkEventType = jsonObj.optInt("link_event_type");
                        String linkFontColor = jsonObj.optString("link_font_color");
                        int linkFontSize = jsonObj.optInt("link_font_size");
                        int linkOrder = jsonObj.optInt("link_order");
                        String eventValueStr = jsonObj.optString("link_event_value");

                        // Event type 2 values are flattened here before storage; every other type
                        // keeps the raw string.
                        eventValueStr = getEventValue(eventValueStr, linkEventType);

                        BookLink bookLink = new BookLink(linkId, linkBookId, linkPage, linkPositionX, linkPositionY, linkPositionW, linkPositionH,
                                linkShowType, linkEventType, linkShowValue, eventValueStr, linkFontColor, linkFontSize, linkFontColor, linkFontSize,
                                linkOrder);
                        linkArr.add(bookLink);
                    }
                }
            }
            ViewerDAO.getInstance().insertBookLink(linkArr);

        }
    }

    private void mediaListParseFromZip(String response, DownloadInfo item) throws JSONException, SQLException {

        // Deletes the book's media rows before parsing, so an empty section leaves none.
        ViewerDAO.getInstance().deleteMediaListById(item.bookId);

        if (!TextUtils.isEmpty(response)) {
            JSONArray jsonArray = new JSONArray(response);
            String bookFileUrl = "";
            ArrayList<BookMedia> mediaArr = new ArrayList<>();

            // This reads the BookInfo that parseBookViewInfo stored earlier in the same chain; if
            // none is found, bookFileUrl stays "" and every media URL then starts with "/".
            BookInfo bkInfo = ViewerDAO.getInstance().getBookInfoById(item.bookId);
            if(bkInfo != null) {
                bookFileUrl = bkInfo.bookFileUrl;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                if (jsonObj != null) {
                    int mediaBookId = jsonObj.optInt("media_book_id");
                    int mediaId = jsonObj.optInt("media_id");
                    int mediaType = jsonObj.optInt("media_type");
                    long mediaSize = jsonObj.optLong("media_size");
                    String mediaFile = jsonObj.optString("media_file");

                    // For example base "files/abc/pdf/b1" and file "v.mp4" give
                    // "files/abc/pdf/b1/v.mp4".
                    String mediaUrl = bookFileUrl + "/" + mediaFile;

                    BookMedia bm = new BookMedia(mediaId, mediaType, mediaUrl, mediaSize, mediaBookId);
                    mediaArr.add(bm);
                }
            }
            ViewerDAO.getInstance().insertMediaList(mediaArr);
        }
    }

    // Event type 2 carries a JSON array of media segments, flattened to "id_start_end|id_start_end..."
    private String getEventValue(String valueJson, int eventType) throws JSONException {
        // For example the array
        // [{"media_id":5,"start":"0","end":"10"},{"media_id":7,"start":"3","end":"8"}] becomes
        // "5_0_10|7_3_8", and an empty array becomes "".
        String eventValueStr = "";
        if (eventType == 2) {
            // A type 2 value that is not a JSON array throws here and fails the whole link parse.
            JSONArray jsonArr = new JSONArray(valueJson);
            int arrCount = jsonArr.length();
            for (int k = 0; k < arrCount; k++) {
                JSONObject obj = jsonArr.getJSONObject(k);
                String mediaIdStr = obj.optString("media_id");
                String startStr = obj.optString("start");
                String endStr = obj.optString("end");
                eventValueStr += (mediaIdStr + "_" + startStr + "_" + endStr);
                // The separator is added only between entries, so the result never ends with "|".
                if(k < arrCount-1) eventValueStr += "|";
            }
        } else {
            eventValueStr = valueJson;
        }
        return eventValueStr;
    }

    private void requestError(int bookId, int userId) {
        // Callers pass the item's memberId as userId. The loading broadcast is sent before the
        // download is stopped.
        BroadcastTool.finishLoadingNotOpenBook(bookId);
        DownloadManager.getInstance().stopDownloadBookById(bookId, userId);
    }

    private void requestFinish(DownloadInfo item) {
        DownloadManager.getInstance().requestFinish(item);
    }

    public void getUpdateInfo(final DownloadInfo downloadInfo) {
        // Unlike the download requests, this one is not gated by whetherSendRequest.
        DownloadRequestModel.getInstance().getUpdateList(downloadInfo.bookId, downloadInfo.bookIdentifier, downloadInfo.bookCompanyId, downloadInfo.bookCompanyIdentifier, downloadInfo.downloadTime, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int updateId = ResponseWorker.parseUpdateInfo(response);
                            // The book needs an update only when the id parsed from the response
                            // equals this book's id; any other id counts as no update.
                            if (updateId == downloadInfo.bookId) {
                                DownloadManager.getInstance().needUpdate(downloadInfo);
                            } else {
                                DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                            }
                        } catch (Exception e) {
                            // A parse failure is treated as no update, so DownloadManager always
                            // gets an answer; an SQLException from that fallback is only printed.
                            LogTool.error(e);
                            try {
                                DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onError() {
                try {
                    // A network error is also reported as no update, and unlike onResponse this
                    // runs directly in the callback rather than on the executor.
                    DownloadManager.getInstance().doNotNeedUpdate(downloadInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
