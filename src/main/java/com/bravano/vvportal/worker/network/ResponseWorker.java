/*
 * Turns JSON responses from the server into entities, writes them into the local database and the
 * shared application state, and notifies the UI with broadcasts. Every public parser first calls
 * decodeRespAndSetTime, which records the response's time field. It then calls
 * getStatusAndCheckKick, which can switch the user to a guest or send a broadcast before the
 * parser reads the body. Only a status of 1 counts as success; other statuses are returned as they
 * are or replaced by the first code in errorMessage. Nested lists are parsed bottom-up, so books
 * are saved before the series that hold them and series before their channels.
 */
package com.bravano.vvportal.worker.network;

import android.content.ContentValues;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no state of its own. Results go to
 * MyApplication.instance, PrefsWorker, the DAO singletons and local broadcasts.
 */
public final class ResponseWorker {

    /**
     * Top-level keys shared by the responses: the status code, the object holding error codes, and
     * the server timestamp.
     */
    private static final String NAME_STATUS = "status";
    private static final String NAME_ERROR_MSG = "errorMessage";
    private static final String NAME_TIME = "time";

    /**
     * For responses that carry nothing beyond status and time. It records the time and lets a kick
     * status log the user out, but drops the status itself, so a caller learns of failure only
     * through a JSONException for malformed text.
     */
    public static void parseDefaultResp(String s) throws JSONException {
        JSONObject obj = decodeRespAndSetTime(s);
        getStatusAndCheckKick(obj, true);
    }

    /**
     * 处理get类型的默认json，提取服务器时间
     * */
    public static JSONObject decodeRespAndSetTime(String r) throws JSONException {
        r = decodeResponse(r);
        JSONObject jObj = new JSONObject(r);
        setServerTime(jObj);
        return jObj;
    }

    /**
     * Returns the text unchanged, so the raw response body goes straight to the JSON parser.
     */
    private static String decodeResponse(String r) {
        return r;
    }

    /**
     * optLong gives 0 when time is absent or not numeric, so such a response sets both the
     * preference and MyApplication.instance.serverTime to 0. Both copies are written together, so
     * readers of either see the same value.
     */
    private static long setServerTime(JSONObject jObj) {
        long time = jObj.optLong(NAME_TIME);
        PrefsWorker.setServerTime(time);
        MyApplication.instance.serverTime = time;
        return time;
    }

    /**
     * A missing or non-numeric status reads as 0, which every caller here treats as failure. The
     * kick branch is tested first; with checkKick false a kick status falls through to the
     * book-invalid comparison and otherwise triggers nothing. Token setup, payment confirmation
     * and third-party login pass false and get the raw status back without the user being switched
     * to a guest.
     */
    public static int getStatusAndCheckKick(JSONObject jObj, boolean checkKick) {
        int status = jObj.optInt(NAME_STATUS);
        if (checkKick && status == Const.STATUS_BEEN_KICKED) {
            beenKick();
        } else if (status == Const.BOOK_INVALID_CODE) {
            // The local broadcast carries only the action name book_invalid; the book concerned is
            // not identified.
            BroadcastTool.sendLocalBroadcast(new Intent("book_invalid"));
        }
        return status;
    }

    /**
     * Demotes the user to the stored guest. If setMemberToGuest throws SQLException,
     * setMember(null) installs the built-in default member, so the member is replaced even when
     * the database fails. The kick broadcast is sent in both cases, after the member has been
     * swapped.
     */
    private static void beenKick() {
        try {
            setMemberToGuest();
        } catch (SQLException e) {
            LogTool.error(e);
            setMember(null);
        }
        BroadcastTool.sendBeenKick();
    }

    /**
     * Status 1 alone is not enough: the response must also carry appType, companyId, both
     * identifiers, coinName and both config URLs. If any is missing, the result becomes
     * Const.RESPONSE_STATUS_ERROR and nothing is stored. Any other status is returned untouched,
     * and because kick handling is off here a kick status is simply returned.
     */
    public static int parseSetTokenResp(String s, String deviceToken, String appToken, String tokenCreateTime) throws JSONException, SQLException {
        int result;
        JSONObject jObj = decodeRespAndSetTime(s);
        result = getStatusAndCheckKick(jObj, false);
        if (result == 1) {
            // The -1 and empty-string defaults mark missing values for the check below.
            // pageShowType has no such marker and defaults to 0.
            int appType = jObj.optInt("appType", -1);
            int companyId = jObj.optInt("companyId", -1);
            String companyIdentifier = jObj.optString("companyIdentifier", "");
            String app_identifier = jObj.optString("appIdentifier", "");
            int pageShowType = jObj.optInt("pageShowType");
            String coinName = jObj.optString("coinName", "");

            // config is optional to read, but when it is absent both URLs stay empty and the check
            // below fails.
            JSONObject configObj = jObj.optJSONObject("config");
            String oldSpeedUrl = "", shareUrl = "";

            if (configObj != null) {
                oldSpeedUrl = configObj.optString("speedUrl", "");
                shareUrl = configObj.optString("shareUrl", "");
            }

            // For example, a response with every field set but an empty coinName yields success
            // false and so the error status.
            boolean success = true;
            if (appType == -1 ||
                    companyId == -1 ||
                    TextUtils.isEmpty(companyIdentifier) ||
                    TextUtils.isEmpty(app_identifier) ||
                    TextUtils.isEmpty(coinName) ||
                    TextUtils.isEmpty(oldSpeedUrl) ||
                    TextUtils.isEmpty(shareUrl)) {
                success = false;
            }

            if (success) {
                // The type is rewritten before it is stored, so the database and MyApplication
                // both get 5 instead of 3 when pageShowType is 0 or absent.
                if (appType == 3 && pageShowType == 0) {
                    appType = 5;
                }

                // The database is written first. If that throws SQLException or the creation time
                // fails to parse, the in-memory app token and settings stay unchanged.
                insertToken(deviceToken, appToken, tokenCreateTime, appType, companyId, companyIdentifier, app_identifier, coinName, oldSpeedUrl, shareUrl);
                MyApplication.instance.setAppToken(deviceToken, appToken);
                MyApplication.instance.setRestOfAppInfoFields(appType, companyId, companyIdentifier, app_identifier, coinName, oldSpeedUrl, shareUrl);
            } else {
                result = Const.RESPONSE_STATUS_ERROR;
            }
        }
        return result;
    }

    /**
     * tokenCreateTime must be a decimal long, or Long.parseLong throws NumberFormatException
     * before anything is written. Both tokens are stored with the same creation time.
     */
    private static void insertToken(String deviceToken, String appToken, String tokenCreateTime, int appType, int companyId, String companyIdentifier, String app_identifier, String coin, String oldSpeedUrl, String shareUrl) throws SQLException {
        UserTokenDAO.getInstance().putDeviceToken(deviceToken, Long.parseLong(tokenCreateTime));
        UserTokenDAO.getInstance().putAppToken(appToken, Long.parseLong(tokenCreateTime));
        UserTokenDAO.getInstance().putClientSetting(appType, app_identifier, companyId, companyIdentifier, coin, oldSpeedUrl, shareUrl);
    }

    /**
     * Returns null unless the status is 1 and a user object is present. In that case the guest is
     * also saved through UserTokenDAO before it is returned.
     */
    public static Member parseGetGuestUserIdResp(String s) throws JSONException, SQLException {

        JSONObject jObj = decodeRespAndSetTime(s);
        int status = getStatusAndCheckKick(jObj, true);
        // Read after decodeRespAndSetTime has just stored this response's time. The guest's login
        // time therefore follows the server's value, unlike parseLogin and parseUserInfo, which
        // use System.currentTimeMillis.
        final long serverTime = PrefsWorker.getServerTime();
        Member m = null;

        if (status == 1) {
            JSONObject jUser = jObj.optJSONObject("user");

            if (jUser != null) {
                m = parseUserJson(jUser, serverTime, 1);
                UserTokenDAO.getInstance().insertGuest(m);
            }
        }

        return m;
    }

    /**
     * Builds a Member using optional reads only, so missing keys give 0, 0.0 or empty text instead
     * of errors. Nickname, account, phone, mail and logo also pass through TextTool.checkStrEmpty.
     * The caller supplies the login time and status, which the user object does not carry.
     */
    private static Member parseUserJson(JSONObject jUser, long loginTime, int loginStatus) {
        int id, gender, province;
        double yue;
        long birthday;
        String logo, identifier, LoginToken, nickname, account, mobile, mail;

        id = jUser.optInt("user_id");
        int type = jUser.optInt("user_type");
        gender = jUser.optInt("user_sex");
        // The server sends seconds, and multiplying by 1000 gives milliseconds; for example 86400
        // becomes 86400000. A missing birthday stays 0.
        birthday = jUser.optLong("user_birthday") * 1000;
        yue = jUser.optDouble("balance", 0);
        identifier = jUser.optString("user_identifier");
        LoginToken = jUser.optString("user_login_token");
        nickname = TextTool.checkStrEmpty(jUser.optString("user_nickname"));
        account = TextTool.checkStrEmpty(jUser.optString("user_account"));
        mobile = TextTool.checkStrEmpty(jUser.optString("user_pn"));
        mail = TextTool.checkStrEmpty(jUser.optString("user_mail"));
        logo = TextTool.checkStrEmpty(jUser.optString("user_logo_url"));
        province = jUser.optInt("user_province_id");

        return new Member(id, type, gender, birthday, yue, identifier, LoginToken, nickname, account, mobile, mail,
                logo, province, loginStatus, loginTime);
    }

    /**
     * On success it records the refresh time for apiId, parses and saves the channels for page
     * loc, and broadcasts a list update. The parsed channel list is dropped here; only the status
     * is returned.
     */
    public static int parsePageData(String res, int apiId, int loc) throws JSONException, SQLException {
        JSONObject jObj = decodeRespAndSetTime(res);

        int status = getStatusAndCheckKick(jObj, true);

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(apiId);
            JSONArray jArrChannel = jObj.optJSONArray("channel");
            // A missing channel array skips the database write entirely, so the stored channels
            // for this page stay as they were, even though the API time was already updated.
            parseChannelListJson(jArrChannel, loc);

            BroadcastTool.updateItemListSuccess();
        }

        return status;
    }

    /**
     * Parses each channel with its series and books, skipping entries that are not objects, then
     * writes the whole list for pageType in one call after the loop. The series and book parsers
     * save their own lists first, so nested rows are already stored when the channels are
     * inserted. A missing array returns an empty list and writes nothing.
     */
    private static ArrayList<Channel> parseChannelListJson(JSONArray jArr, int pageType) throws JSONException, SQLException {
        ArrayList<Channel> channelList = new ArrayList<>();
        if (jArr != null) {

            ArrayList<Series> seriesList;
            ArrayList<String> seriesChannelCoverList;
            int aLen = jArr.length();

            for (int i = 0; i < aLen; i++) {

                JSONObject channelJson = jArr.optJSONObject(i);
                if (channelJson != null) {

                    int id, typeId, order, showType, showInClient;

                    id = channelJson.optInt("channel_id");
                    typeId = channelJson.optInt("channel_type_id");
                    String name = channelJson.optString("channel_name");
                    showType = channelJson.optInt("channel_show_type");
                    showInClient = channelJson.optInt("channel_show_in_client");
                    order = channelJson.optInt("channel_order");
                    String seriesIdStr = channelJson.optString("series_all");
                    String channelIdentifier = channelJson.optString("channel_identifier");
                    JSONArray jArrSeries = channelJson.optJSONArray("series");
                    // 频道显示行数 1行 2行 3行
                    int line = channelJson.optInt("channel_show_num", 1);

                    seriesList = parseSeriesListJson(jArrSeries);
                    // The cover list mirrors seriesList index by index: series [A, B] give covers
                    // [A.channelCover, B.channelCover]. A channel without series gets an empty
                    // list.
                    seriesChannelCoverList = new ArrayList<>();
                    for (Series s : seriesList) {
                        seriesChannelCoverList.add(s.channelCover);
                    }

                    channelList.add(new Channel(id, typeId, line, name, showType, order, showInClient,
                            channelIdentifier, seriesIdStr, pageType, seriesList, seriesChannelCoverList));
                }
            }

            // 页面修改数据库
            BookStoreAndSetDAO.getInstance().insertMyChannelList(channelList, pageType);
        }
        return channelList;
    }

    /**
     * A missing or empty array returns an empty list without touching the database. Otherwise it
     * skips entries that are not objects and saves the parsed series in one batch, after each
     * series has already saved its own books.
     */
    private static ArrayList<Series> parseSeriesListJson(JSONArray jArr) throws JSONException, SQLException {
        ArrayList<Series> seriesList = new ArrayList<>();
        if (jArr != null) {

            int aLen = jArr.length();
            if (aLen == 0) {
                return seriesList;
            }

            for (int i = 0; i < aLen; i++) {

                JSONObject seriesJson = jArr.optJSONObject(i);
                if (seriesJson != null) {

                    Series mySeries = getMySeriesFromJson(seriesJson);
                    seriesList.add(mySeries);
                }
            }

            // 保存到数据库
            BookStoreAndSetDAO.getInstance().insertOrUpdateSeriesList(seriesList);
        }

        return seriesList;
    }

    @NonNull
    private static Series getMySeriesFromJson(JSONObject seriesJson) throws JSONException, SQLException {
        int id, companyId, type, sellStatus;
        double price, priceBase;

        id = seriesJson.optInt("series_id");
        String identifier = seriesJson.optString("series_identifier");
        companyId = seriesJson.optInt("company_id");
        String companyIdentifier = seriesJson.optString("company_identifier");
        String name = seriesJson.optString("series_name");
        type = seriesJson.optInt("series_type_id");

        String cover;
        if (MyApplication.instance.isPad) {
            cover = seriesJson.optString("series_cover_pad_x_url");
        } else {
            cover = seriesJson.optString("series_cover_pad_y_url");
        }
        String thumbnail = seriesJson.optString("series_thumhmail_url");
        sellStatus = seriesJson.optInt("series_use");
        // optDouble returns NaN, not 0, for a missing price, so both Series prices can be NaN.
        price = seriesJson.optDouble("series_real_price");
        priceBase = seriesJson.optDouble("series_base_price");
        String url = seriesJson.optString("series_url");
        String channelCover = seriesJson.optString("channel_cover_url");
        String bookIdStr = seriesJson.optString("book_all");
        long updateTime = seriesJson.optLong("series_update_time");

        JSONArray jBooks = seriesJson.optJSONArray("book");
        // book may be absent; parseBookListJson then returns an empty list and writes nothing.
        ArrayList<Book> mBooks = parseBookListJson(jBooks);

        return new Series(id, identifier, companyId, companyIdentifier, name, type, cover, thumbnail, sellStatus, price, priceBase,
                url, channelCover, bookIdStr, mBooks, 0, null, 1, 0, 0, updateTime);
    }

    /**
     * A missing or empty array returns an empty list with no database write. getJSONObject throws
     * JSONException on any entry that is not an object, which ends the whole list before
     * insertOrUpdateBookList runs, so one bad entry leaves none of the list stored.
     */
    private static ArrayList<Book> parseBookListJson(JSONArray jArr) throws JSONException, SQLException {
        ArrayList<Book> bookList = new ArrayList<>();
        if (jArr != null) {
            int aLen = jArr.length();
            if (aLen == 0) {
                return bookList;
            }

            for (int i = 0; i < aLen; i++) {
                JSONObject bookJson = jArr.getJSONObject(i);
                if (bookJson != null) {
                    Book mBook = getMyBookFromJson(bookJson);
                    bookList.add(mBook);
                }
            }
            // 保存到数据库
            BookStoreAndSetDAO.getInstance().insertOrUpdateBookList(bookList);
        }

        return bookList;
    }

    @NonNull
    private static Book getMyBookFromJson(JSONObject bookJson) {
        int id, companyId, charge, status, orderNum, state, auth, trialPage, type;
        double price, priceBase, discountPrice;

        id = bookJson.optInt("book_id");
        String identifier = bookJson.optString("book_identifier");
        companyId = bookJson.optInt("company_id");
        String companyIdentifier = bookJson.optString("company_identifier");
        String name = bookJson.optString("book_name");
        String author = bookJson.optString("book_author");
        String copyright = bookJson.optString("book_copyright");
        charge = bookJson.optInt("book_charge");
        String cover = bookJson.optString("book_cover_url");

        price = bookJson.optDouble("book_real_price");
        priceBase = bookJson.optDouble("book_base_price");
        String intro = bookJson.optString("book_intr");
        status = 1;//书默认为上架
        long updateTime = bookJson.optLong("update_time");
        orderNum = 0;
        state = 0;
        auth = 1;
        int pageNum = bookJson.optInt("book_page");

        long discountStartTime = bookJson.optLong("book_discount_start");
        long discountEndTime = bookJson.optLong("book_discount_end");
        discountPrice = bookJson.optDouble("book_discount_price");

        trialPage = bookJson.optInt("book_trial");
        type = bookJson.optInt("book_type");

        return new Book(id, identifier, companyId, companyIdentifier, name, author, copyright, charge, cover, price,
                priceBase, intro, pageNum, status, auth, orderNum, state, updateTime, discountStartTime, discountEndTime, discountPrice, trialPage, type);
    }

    /**
     * Has three outcomes. With status 1 and a book present, it returns a BookDetail holding the
     * book and the relevant books. With status 1 and no book, it returns null. With any other
     * status, it returns an empty BookDetail carrying only the status, so callers can still read
     * the failure code. refresh also acts as the kick-check flag.
     */
    public static BookDetail parseBookInfo(String res, boolean refresh) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        BookDetail bookDetail = null;
        ArrayList<Book> relativeBookList;

        int status = getStatusAndCheckKick(json, refresh);

        if (status == 1) {
            Book b;
            JSONObject jBook = json.optJSONObject("book");

            if (jBook != null) {
                b = getMyBookFromJson(jBook);
                String isbn = jBook.optString("book_isbn");
                String label = jBook.optString("book_label");
                long time = jBook.optLong("book_open_time");
                int categoryId = jBook.optInt("category_id");
                String size = jBook.optString("book_size");
                int buy = jBook.optInt("saled");
                int views = jBook.optInt("visited");
                int payed = jBook.optInt("payed");
                String categoryName = jBook.optString("category_text");
                // Relevant books come from the top level of the response, not from inside book.
                // parseBookListJson saves them to the database, while the main book itself is not
                // saved here.
                JSONArray jArrRelativeBooks = json.optJSONArray("relevant");

                relativeBookList = parseBookListJson(jArrRelativeBooks);

                // payed is set after the Book is built because getMyBookFromJson does not read it.
                b.payed = payed;

                bookDetail = new BookDetail(b, isbn, label, time, size, categoryId, categoryName, buy, views, relativeBookList, 0, status);
                BroadcastTool.updateItemListSuccess();
            }
        } else {
            // On failure only the status is meaningful; every other field is null or 0.
            bookDetail = new BookDetail(null, null, null, 0, null, 0, null, 0, 0, null, 0, status);
        }

        return bookDetail;
    }

    /**
     * Has the same three outcomes as parseBookInfo. The book list comes from the top-level book
     * array and replaces whatever getMySeriesFromJson parsed from inside the series object.
     * bookIdStr is rebuilt from it, so the id string matches the list order.
     */
    public static SeriesDetail parseSeriesInfo(String res, boolean refresh) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);

        SeriesDetail sd = null;
        int status = getStatusAndCheckKick(json, refresh);

        if (status == 1) {
            JSONObject jSeries = json.optJSONObject("series");

            if (jSeries != null) {
                Series s = getMySeriesFromJson(jSeries);
                int payed = jSeries.optInt("payed");

                JSONArray jBooks = json.optJSONArray("book");
                s.mBooks = parseBookListJson(jBooks);
                s.bookIdStr = getMySeriesBookIdStrByBookList(s.mBooks);

                s.payed = payed;
                String info = jSeries.optString("series_intr");
                sd = new SeriesDetail(s, 0, info, status);
                BroadcastTool.updateItemListSuccess();
            }
        } else {
            sd = new SeriesDetail(null, 0, null, status);
        }

        return sd;
    }

    /**
     * Joins the book ids with commas and drops the trailing one: ids 3, 7, 9 give "3,7,9", and an
     * empty list gives an empty string.
     */
    private static String getMySeriesBookIdStrByBookList(ArrayList<Book> mBooks) {
        StringBuilder bookOrder = new StringBuilder();
        for (Book mItem : mBooks) {
            bookOrder.append(mItem.id).append(",");
        }
        if (bookOrder.length() > 0) {
            bookOrder.deleteCharAt(bookOrder.length() - 1);
        }
        return bookOrder.toString();
    }

    /**
     * Never returns null. A status other than 1 yields an empty list with no broadcast. Status 1
     * always broadcasts, even when the book array is missing, because parseBookListJson always
     * returns a list.
     */
    public static ArrayList<Book> parseSeriesBook(String res) throws JSONException, SQLException {

        ArrayList<Book> dataList = null;
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);

        if (status == 1) {
            JSONArray jbookList = json.optJSONArray("book");
            dataList = parseBookListJson(jbookList);
        }

        if (dataList == null) {
            dataList = new ArrayList<>();
        } else {
            BroadcastTool.updateItemListSuccess();
        }
        return dataList;
    }

    /**
     * Returns and stores only categories that have something open to show. With status 1, a
     * missing category array skips the store, while an empty array stores an empty list.
     */
    public static ArrayList<Category> parseCategory(String res) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);
        ArrayList<Category> dataList = new ArrayList<>();

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(Const.API_ID_GET_CATEGORY);
            JSONArray cateArr = json.optJSONArray("category");
            if (cateArr != null) {

                int aLen = cateArr.length();
                for (int i = 0; i < aLen; i++) {
                    // getJSONObject throws on an entry that is not an object, which ends the parse
                    // before putCategoryList runs.
                    JSONObject cateJson = cateArr.getJSONObject(i);

                    if (cateJson != null) {
                        int id, bookCount, order, openBookCount;
                        ArrayList<CategoryChild> childList = null;

                        bookCount = cateJson.optInt("book_count");
                        openBookCount = cateJson.optInt("open_book_count");
                        JSONArray childArr = cateJson.optJSONArray("child");

                        id = cateJson.optInt("category_id");
                        String name = cateJson.optString("category_text");
                        order = cateJson.optInt("category_order");

                        // There are three cases for children. A non-empty array is filtered and
                        // stored by parseChildCategory. An empty array clears the stored children
                        // of this category. A missing array changes nothing in the database.
                        if (childArr != null) {
                            if (childArr.length() != 0) {
                                childList = parseChildCategory(childArr, id);
                            } else {
                                BookStoreAndSetDAO.getInstance().clearChileCategoryById(id);
                            }
                        }

                        if (childList == null) {
                            childList = new ArrayList<>();
                        }

                        // A category is kept if it has open books itself or at least one surviving
                        // child. For example, openBookCount 0 with children whose open counts are
                        // 0 and 2 keeps the category with one child, while 0 with no surviving
                        // children drops it.
                        if (openBookCount != 0 || !childList.isEmpty()) {
                            Category c = new Category(id, name, bookCount, childList, order, openBookCount);
                            dataList.add(c);
                        }
                    }

                }

                BookStoreAndSetDAO.getInstance().putCategoryList(dataList);
            }
        }

        return dataList;
    }

    /**
     * Keeps only children with a non-zero open_book_count and tags each with the parent id. The
     * filtered list is written for the parent even when it ends up empty.
     */
    private static ArrayList<CategoryChild> parseChildCategory(JSONArray childArr, int id) throws SQLException {

        ArrayList<CategoryChild> categoryChildren = new ArrayList<>();

        if (childArr != null) {
            int aLen = childArr.length();

            for (int j = 0; j < aLen; j++) {

                JSONObject childJson = childArr.optJSONObject(j);
                if (childJson != null) {
                    int childId, bookCount, order, openBookCount;

                    childId = childJson.optInt("category_id");
                    String childName = childJson.optString("category_text");
                    bookCount = childJson.optInt("book_count");
                    order = childJson.optInt("child_order");
                    openBookCount = childJson.optInt("open_book_count");

                    if (openBookCount != 0) {
                        CategoryChild child = new CategoryChild(childId, id, childName, bookCount, order, openBookCount);
                        categoryChildren.add(child);
                    }
                }
            }

            // 存入数据库
            BookStoreAndSetDAO.getInstance().putCategoryChildrenList(categoryChildren, id);
        }

        return categoryChildren;
    }

    /**
     * Collects keyword_text from each entry in order; getJSONObject throws on an entry that is not
     * an object. The store call after the branch runs for every status, so a failed response or
     * one without keywords hands an empty list to DatabaseWorker.putKeywordList.
     */
    public static ArrayList<String> parseGetKeyword(String res) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);
        ArrayList<String> keywordList = new ArrayList<>();

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(Const.API_ID_GET_KEYWORD);
            JSONArray aKeyword = json.optJSONArray("keyword");

            if (aKeyword != null) {

                for (int i = 0; i < aKeyword.length(); i++) {
                    JSONObject jKeyword = aKeyword.getJSONObject(i);
                    String keywordText = jKeyword.optString("keyword_text");
                    keywordList.add(keywordText);
                }
            }
        }

        // 存入数据库
        DatabaseWorker.putKeywordList(keywordList);

        return keywordList;
    }

    /**
     * Has the same shape as parseSeriesBook: an empty list on failure and a broadcast on success.
     * The found books are saved to the database as a side effect of parseBookListJson.
     */
    public static ArrayList<Book> parseSearch(String res) throws JSONException, SQLException {
        ArrayList<Book> dataList = null;
        JSONObject jObj = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(jObj, true);

        if (status == 1) {
            JSONArray bookList = jObj.optJSONArray("book");

            dataList = parseBookListJson(bookList);
        }

        if (dataList == null) {
            dataList = new ArrayList<>();
        } else {
            BroadcastTool.updateItemListSuccess();
        }

        return dataList;
    }

    /**
     * Takes the integer value of the first key returned by the errorMessage object's iterator and
     * ignores the rest. It returns -1 when errorMessage is missing or empty, and 0 when that value
     * is not numeric. For example {"errorMessage":{"k":12}} gives 12.
     */
    private static int getErrorMsg(JSONObject jObj) {

        int value = -1;

        JSONObject jErrMsg = jObj.optJSONObject(NAME_ERROR_MSG);

        if (jErrMsg != null) {
            Iterator i = jErrMsg.keys();
            if (i.hasNext()) {
                String key = (String) i.next();
                value = jErrMsg.optInt(key);
            }
        }

        return value;
    }

    /**
     * Returns 1 on success and otherwise the errorMessage code. The server status itself,
     * including a kick status, is therefore replaced after the kick has already been handled.
     */
    public static int parseGetCode(String res) throws JSONException {

        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);

        if (status != 1) {
            status = getErrorMsg(json);
        }
        return status;
    }

    /**
     * Handled exactly like parseGetCode: any status other than 1 is replaced by the errorMessage
     * code, or -1 when there is none.
     */
    public static int parseVerify(String res) throws JSONException {

        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);

        if (status != 1) {
            status = getErrorMsg(json);
        }
        return status;
    }

    /**
     * On success the member falls back to the stored guest. A kick status is kept as it is,
     * because getStatusAndCheckKick has already demoted the user. Any other status becomes the
     * errorMessage code.
     */
    public static int parseLogout(String res) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);

        switch (status) {
            case 1:
                setMemberToGuest();
                break;
            case Const.STATUS_BEEN_KICKED:
                break;
            default:
                status = getErrorMsg(json);
                break;
        }
        return status;
    }

    /**
     * Same mapping as parseLogout without the guest switch: 1 and the kick status pass through,
     * and anything else becomes the errorMessage code.
     */
    public static int parseChange(String res) throws JSONException {

        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);

        if (status != 1) {
            if (status != Const.STATUS_BEEN_KICKED) {
                status = getErrorMsg(json);
            }
        }
        return status;
    }

    /**
     * The in-memory member is replaced before DatabaseWorker.logout runs, so if logout throws,
     * memory already holds the guest. A null guest from the DAO is replaced by the default built
     * in setMember.
     */
    public static void setMemberToGuest() throws SQLException {
        Member mGuest = UserTokenDAO.getInstance().getGuestMember();

        setMember(mGuest);
        DatabaseWorker.logout();
    }

    /**
     * Installs the given member globally. A null argument is replaced by a default Member with id
     * 0 and empty text fields, whose birthday and login time are both the current time.
     */
    public static void setMember(Member mGuest) {
        if (mGuest == null) {
            long t = System.currentTimeMillis();
            mGuest = new Member(0, 2, 1, t, 0, "", "", "", "", "", "", "", 1, 1, t);
        }

        MyApplication.instance.member = mGuest;
    }

    /**
     * On success it builds a member with the device clock as login time and passes it to
     * ThirdPartyLoginWorker.handleLogin. STATUS_KICK_MEMBER, a different constant from the
     * STATUS_BEEN_KICKED that getStatusAndCheckKick reacts to, is returned unchanged. Every other
     * status becomes the errorMessage code.
     */
    public static int parseLogin(String res) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        JSONObject jUser;

        int status = getStatusAndCheckKick(json, true);

        switch (status) {
            case 1:
                jUser = json.optJSONObject("user");
                if (jUser != null) {
                    //所有时间使用本地时间
                    long time = System.currentTimeMillis();

                    Member m = parseUserJson(jUser, time, 1);
                    ThirdPartyLoginWorker.handleLogin(m);
                } else {
                    status = 1110;//login response status error,without user info
                }
                break;
            case Const.STATUS_KICK_MEMBER:
                break;
            default:
                status = getErrorMsg(json);
                break;

        }

        return status;
    }

    /**
     * Records the API time and then refreshes the profile. The global member is patched field by
     * field instead of being replaced, and the same parsed member goes to DatabaseWorker. Nothing
     * is returned, so failure and success look the same to the caller.
     */
    public static void parseUserInfo(String res) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);
        if (status == 1) {

            UserTokenDAO.getInstance().updateApiTime(Const.API_ID_GET_USER_INFO);
            JSONObject jUser = json.optJSONObject("user");
            if (jUser != null) {
                long time = System.currentTimeMillis();//所有时间使用本地时间

                Member member = parseUserJson(jUser, time, 1);

                // 更新全局中的信息
                updateMemberWhenGetUserInfo(member);

                // 更新数据库内信息
                DatabaseWorker.updateMemberWhenGetUserInfo(member);
            }
        }
    }

    /**
     * Takes raw bytes and decodes them with the platform default charset. On success only the
     * editable profile fields are copied into the global member and the database, and then the
     * cached head-image directory is deleted. On failure the errorMessage code is returned.
     */
    public static int parseSaveInfo(byte[] response) throws JSONException {
        String res = new String(response);
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);
        if (status != 1) {
            status = getErrorMsg(json);
        } else {
            JSONObject jUser = json.optJSONObject("user");
            if (jUser != null) {
                long time = System.currentTimeMillis();

                Member m = parseUserJson(jUser, time, 1);

                // 更新全局
                updateMemberWhenSaveInfo(m);

                // 更新数据库
                DatabaseWorker.updateMemberWhenSaveInfo(m);

                // 清除保存图片缓存
                FileWorker.deleteHeadImgDir();
            }
        }
        return status;

    }

    /**
     * Returns a two-element array: index 0 holds the Member or null, and index 1 holds the boxed
     * status. Kick checking is off, so a kick status here does not demote the current user. Both
     * status 1 and STATUS_KICK_MEMBER produce a member, but nothing is stored or installed here.
     */
    public static Object[] parseQQLogin(byte[] responseBody) throws JSONException {
        Object[] objs = new Object[2];
        Member m = null;

        String res = new String(responseBody);
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, false);

        if (status == 1 || status == Const.STATUS_KICK_MEMBER) {
            JSONObject jUser = json.optJSONObject("user");
            m = parseUserJson(jUser, System.currentTimeMillis(), 1);
        }

        objs[0] = m;
        objs[1] = status;

        return objs;
    }

    /**
     * After the server accepts the binding, param becomes both the mobile and the account of the
     * passed member, which is then logged in through handleLogin. The member object is changed in
     * place. On failure the errorMessage code is returned and the member is left untouched.
     */
    public static int parseBindPN(Member qqMember, String param, String res) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, false);

        if (status != 1) {
            status = ResponseWorker.getErrorMsg(json);
        } else {
            // 更新信息到qqMember的手机号
            qqMember.mobile = param;
            qqMember.account = param;

            // 更新手机号到全局和数据库
            ThirdPartyLoginWorker.handleLogin(qqMember);
        }
        return status;
    }

    /**
     * Copies ten fields onto the existing global member. id, type, account and the login status
     * and time are kept from the current member. A null argument does nothing.
     */
    private static void updateMemberWhenGetUserInfo(Member m) {
        if (m != null) {
            MyApplication.instance.member.nickname = m.nickname;
            MyApplication.instance.member.mobile = m.mobile;
            MyApplication.instance.member.mail = m.mail;
            MyApplication.instance.member.logoUrl = m.logoUrl;
            MyApplication.instance.member.province = m.province;
            MyApplication.instance.member.birthday = m.birthday;
            MyApplication.instance.member.gender = m.gender;
            MyApplication.instance.member.identifier = m.identifier;
            MyApplication.instance.member.loginToken = m.loginToken;
            MyApplication.instance.member.yue = m.yue;
        }
    }

    /**
     * Copies only province, gender, nickname, birthday and logo, leaving balance, tokens and
     * contact details as they were.
     */
    private static void updateMemberWhenSaveInfo(Member m) {
        if (m != null) {
            MyApplication.instance.member.province = m.province;
            MyApplication.instance.member.gender = m.gender;
            MyApplication.instance.member.nickname = m.nickname;
            MyApplication.instance.member.birthday = m.birthday;
            MyApplication.instance.member.logoUrl = m.logoUrl;
        }
    }

    /**
     * Decides whether the locally kept payment order for this item and user can be removed. It is
     * removed when the server confirms with a non-empty orderNo, or when the errorMessage code is
     * 4005; any other result keeps it. Kick checking is off during this confirmation.
     */
    public static void parseAlipaySuccess(String res, int itemId, int itemType, int userId) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, false);
        String orderNo = json.optString("orderNo");

        boolean needDeleteFromDb = false;

        if (status == 1) {
            if (!TextUtils.isEmpty(orderNo)) {
                needDeleteFromDb = true;
            }
        } else {
            status = getErrorMsg(json);
            if (status == 4005) {
                needDeleteFromDb = true;
            }
        }

        if (needDeleteFromDb) {
            PayDAO.getInstance().deleteAlipayOrderByMember(itemId, itemType, userId);
        }

    }

    /**
     * Returns null unless the status is 1. The payer id is read from
     * MyApplication.instance.member. The item id, type, identifiers and cover come from the
     * caller, and everything else comes from the response.
     */
    public static AlipayEntity parseAlipay(String res, int id, int type, String companyIdentifier, String identifier, int companyId, String cover)
            throws JSONException
    {
        AlipayEntity alipayParam = null;
        JSONObject json = decodeRespAndSetTime(res);

        int status = getStatusAndCheckKick(json, true);
        if (status == 1) {
            // time is the same key setServerTime already read, so buyTime equals the server time
            // just stored.
            long buyTime = json.optLong("time");
            String privateKey = json.optString("file_key_pkcs8");
            String partnerId = json.optString("alipay_partner_id");
            String sellerId = json.optString("alipay_account");
            String outTradeNo = json.optString("orderNo");
            String notifyUrl = json.optString("notify");
            // optDouble is boxed into a Double, so a missing price becomes NaN, not null.
            Double itemPrice = json.optDouble("price");
            String itemName = json.optString("name");
            String itemIntro = json.optString("intr");
            String categoryName = json.optString("category_text");
            String author = json.optString("author");
            int payed = json.optInt("payed");

            alipayParam = new AlipayEntity(buyTime, privateKey, partnerId, sellerId, outTradeNo,
                    notifyUrl, itemPrice, MyApplication.instance.member.id, id, type, payed, companyId, companyIdentifier, identifier, itemName, itemIntro, author, cover, categoryName);

        }

        return alipayParam;
    }

    /**
     * With status 1 it records the API time and reconciles purchases only when record is present.
     * A missing array leaves the local purchase data as it is.
     */
    public static int parseBuyList(String res, int userId) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);

        if (status == 1) {

            UserTokenDAO.getInstance().updateApiTime(Const.API_ID_GET_BUY_LIST);
            JSONArray purchaseArray = json.optJSONArray("record");

            if (purchaseArray != null) {
                parseBuyListByJsonArr(purchaseArray, userId);
            }
        }

        return status;
    }

    /**
     * Reconciles the server's purchase record with local data in a fixed order. It filters and
     * deduplicates entries, deletes each matching local payment order, marks bought items in the
     * book store, saves the purchase list, passes the succeeded orders to AlipayWorker, then
     * broadcasts. The later steps run with empty lists when no purchase survives. getJSONObject
     * throws on an entry that is not an object, and orders deleted before that point stay deleted.
     */
    public static void parseBuyListByJsonArr(JSONArray purchaseArray, int userId) throws JSONException, SQLException {
        // 服务器新增之前移除
        ArrayList<Purchase> serverPurchase = new ArrayList<>();
        ArrayList<AlipayEntity> serverSuccessList = new ArrayList<>();

        ArrayList<Integer> bookIds = new ArrayList<>();
        ArrayList<Integer> seriesIds = new ArrayList<>();

        for (int i = 0; i < purchaseArray.length(); i++) {
            JSONObject itemJson = purchaseArray.getJSONObject(i);

            Purchase pItem = parsePurchaseJson(itemJson);

            if (pItem != null) {
                //处理丛书和书可能有相同的情况
                boolean hasSame = isHasSame(bookIds, seriesIds, pItem);

                if (!hasSame) {
                    serverPurchase.add(pItem);
                    // Only userId, item id and item type are filled; every other field is zero or
                    // empty.
                    serverSuccessList.add(new AlipayEntity(0, "", "", "", "", "", 0, userId, pItem.id, pItem.type, 0, 0, "", "", "", "", "", "", ""));

                    //删除已被成功购买的自己的订单
                    PayDAO.getInstance().deleteAlipayOrderByMember(pItem.id, pItem.type, userId);
                }

            }
        }

        // 服务器上有购买列表中的书籍，更新数据库书籍的hasBuy状态
        BookStoreAndSetDAO.getInstance().updateItemByPurchaseList(serverPurchase);

        // 购买列表建立数据库数据
        PayDAO.getInstance().insertOrUpdatePurchaseByList(serverPurchase, userId);

        //刷新UI，移除已经成功购买的部分
        AlipayWorker.sendNotSendOrder(serverSuccessList, userId);

        BroadcastTool.sendHasGotPurchase();
    }

    /**
     * Tracks the ids seen for each type in the two lists passed in: the first occurrence adds the
     * id, and later ones report a duplicate. Books and series are checked separately, so the
     * sequence book 5, series 5, book 5 keeps the first two and drops the third. Types other than
     * 1 and 2 are never treated as duplicates.
     */
    private static boolean isHasSame(ArrayList<Integer> bookIds, ArrayList<Integer> seriesIds, Purchase pItem) {
        boolean hasSame = false;


        if (pItem.type == 1) {
            if (bookIds.contains(pItem.id)) {
                hasSame = true;
            }else{
                bookIds.add(pItem.id);
            }
        } else if (pItem.type == 2) {
            if (seriesIds.contains(pItem.id)) {
                hasSame = true;
            }else{
                seriesIds.add(pItem.id);
            }
        }

        return hasSame;
    }

    /**
     * Drops purchases made under another company by comparing item_buy_company_id with the app's
     * companyId. A missing key reads as 0 and survives only if that companyId is also 0. Otherwise
     * it returns a Purchase built from optional reads.
     */
    public static Purchase parsePurchaseJson(JSONObject itemJson) throws SQLException {
        Purchase pItem = null;
        int id, companyId, type, buyCompanyId;
        long buyTime;

        buyCompanyId = itemJson.optInt("item_buy_company_id");
        if (buyCompanyId != MyApplication.instance.appInfo.companyId) {
            return pItem;
        }

        id = itemJson.optInt("item_id");
        String identifier = itemJson.optString("item_identifier");
        companyId = itemJson.optInt("item_company_id");
        String companyIdentifier = itemJson.optString("item_company_identifier");
        type = itemJson.optInt("item_type");
        String name = itemJson.optString("item_name");
        String cover = itemJson.optString("item_cover");
        String author = itemJson.optString("item_author");
        String categoryText = itemJson.optString("item_category");
        buyTime = itemJson.optLong("item_buy_time");

        pItem = new Purchase(id, identifier, companyId, companyIdentifier, buyCompanyId, type, buyTime, name, cover, author, categoryText, 0, 0);
        return pItem;
    }

    /**
     * seriesInfoMap maps a series id to two strings: index 0 is the stored comma-separated book
     * ids and index 1 is the series identifier. For each series in result, it builds the new id
     * string, counts ids missing from the stored one, and passes both, with the new ids to check,
     * to the DAO. getJSONArray throws when book_ids is missing.
     */
    public static void parseGetBookId(String res, HashMap<Integer, String[]> seriesInfoMap) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, true);

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(Const.API_ID_GET_BOOK_ID);

            JSONArray seriesArr = json.optJSONArray("result");
            if (seriesArr != null) {
                int aLen = seriesArr.length();

                if (aLen != 0) {
                    for (int i = 0; i < aLen; i++) {
                        JSONObject seriesObj = seriesArr.optJSONObject(i);

                        if (seriesObj != null) {
                            int seriesId = seriesObj.optInt("series_id");
                            String seriesThb = seriesObj.optString("thumbnail");
                            JSONArray bookIdArr = seriesObj.getJSONArray("book_ids");

                            //获取数据库中的丛书信息，是从我的书架里面获取到的所有丛书信息 按照正常来说都能获取到
                            String[] oldSeriesInfo = seriesInfoMap.get(seriesId);
                            // The identifier is passed to the DAO unchanged; the response does not
                            // supply one.
                            String seriesIdentifier = oldSeriesInfo[1];

                            int addCount = 0;
                            StringBuilder newSeriesBookIdStrSB = new StringBuilder();
                            ArrayList<Integer> bookToBeCheck = new ArrayList<>();
                            if (bookIdArr != null) {
                                // When the stored id string is empty the loop is skipped, so the
                                // DAO receives an empty id string, a count of 0 and no ids to
                                // check.
                                if (!TextUtils.isEmpty(oldSeriesInfo[0])) {

                                    int l = bookIdArr.length();
                                    for (int j = 0; j < l; j++) {
                                        String newBookId = bookIdArr.optString(j);

                                        if (!TextUtils.isEmpty(newBookId)) {
                                            newSeriesBookIdStrSB.append(newBookId).append(",");

                                            // Wrapping both sides in commas matches whole ids
                                            // only: with old "4,12" the new id 1 counts as new
                                            // because ",1," is absent from ",4,12,". For example,
                                            // old "4,8" and new [4, 8, 12] give "4,8,12", an
                                            // addCount of 1 and [12].
                                            if (!("," + oldSeriesInfo[0] + ",").contains("," + newBookId + ",")) {
                                                addCount++;
                                                // Integer.parseInt throws NumberFormatException for
                                                // an id that is not numeric.
                                                bookToBeCheck.add(Integer.parseInt(newBookId));
                                            }
                                        }
                                    }
                                }
                            }

                            int sbLength = newSeriesBookIdStrSB.length();
                            if (sbLength > 0) {
                                // Removes the trailing comma left by the loop.
                                newSeriesBookIdStrSB.deleteCharAt(sbLength - 1);
                            }

                            BookStoreAndSetDAO.getInstance().updateSeriesAndAddCountAndCheckSeriesBookExist(true, seriesId, seriesIdentifier, seriesThb, addCount, newSeriesBookIdStrSB.toString(), bookToBeCheck);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses and stores the messages for userId and returns them; parseMessageCount does the same
     * but drops the list.
     */
    public static ArrayList<Message> parseMessage(String res, boolean refresh, int userId, int userType) throws JSONException, SQLException {
        ArrayList<Message> messageList = parseMessageList(res, refresh, userId, userType);
        BookStoreAndSetDAO.getInstance().putMessageList(messageList, userId);
        return messageList;
    }

    public static void parseMessageCount(String res, boolean refresh, int userId, int userType) throws JSONException, SQLException {
        ArrayList<Message> messageList = parseMessageList(res, refresh, userId, userType);
        BookStoreAndSetDAO.getInstance().putMessageList(messageList, userId);
    }

    /**
     * On success it records the API time and a per-user message time, then builds one Message per
     * entry. Any attached book or series is stored along the way, with one broadcast if at least
     * one was found. Failure returns an empty list, which both callers still pass to
     * putMessageList.
     */
    private static ArrayList<Message> parseMessageList(String res, boolean refresh, int userId, int userType) throws JSONException, SQLException {
        JSONObject json = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(json, refresh);

        ArrayList<Message> messages = new ArrayList<>();

        if (status == 1) {

            UserTokenDAO.getInstance().updateApiTime(Const.API_ID_GET_MESSAGE);
            // The same time field that setServerTime read is saved again for this user.
            long serverTime = json.optLong("time");
            PrefsWorker.setGetUserMsgTime(userId, serverTime);

            JSONArray msgArr = json.optJSONArray("message");

            boolean needSendBroad = false;
            if (msgArr != null) {
                for (int i = 0; i < msgArr.length(); i++) {
                    // getJSONObject throws on an entry that is not an object; books or series
                    // already saved for earlier entries stay stored.
                    JSONObject msgObj = msgArr.getJSONObject(i);

                    //消息id，内容，标题，时间
                    int id = msgObj.optInt("message_id");
                    String txt = msgObj.optString("message_content");
                    String title = msgObj.optString("message_title");
                    long time = msgObj.optLong("send_time");

                    //获取信息的类型 1-书籍 2-丛书 3-服务推送
                    int accessoryType = msgObj.optInt("accessory_type_id");
                    String accessoryTitle = msgObj.optString("accessory_content");
                    String accessoryCode = "";

                    //如果不是服务信息则直接获取
                    if (accessoryType == 3) { //服务消息才有的属性

                        JSONObject serviceObj = msgObj.optJSONObject("service");
                        if (serviceObj != null) {
                            //服务信息标题
                            accessoryTitle = serviceObj.optString("accessory_content");
                            //服务信息
                            accessoryCode = serviceObj.optString("accessory_url");
                        }
                    } else {
                        accessoryCode = msgObj.optString("code_str");
                    }

                    //消息是否已经付款
                    int payed = msgObj.optInt("item_pay");

                    // Goods are parsed and saved before the needAdd decision, so a message dropped
                    // below has still updated nothing, while a kept one has already stored its
                    // item.
                    Goods goods = getAndUpdateGoodsFromMsgJson(msgObj, accessoryType);
                    if (goods != null) {
                        needSendBroad = true;
                        goods.payed = payed;
                    }

                    // Book and series messages whose goods object is missing are dropped; every
                    // other type, including service messages, is kept.
                    boolean needAdd = true;

                    //如果没有货物信息不需要添加到消息列表中
                    if (accessoryType == 1 || accessoryType == 2) {
                        if (goods == null) {
                            needAdd = false;
                        }
                    }

                    if (needAdd) {
                        messages.add(new Message(id, txt, title, time, accessoryType, accessoryTitle, accessoryCode, payed, goods, 1, userId, userType));
                    }
                }

                if (needSendBroad) {
                    BroadcastTool.updateItemListSuccess();
                }
            }
        }
        return messages;
    }

    /**
     * Maps accessory type 1 to a Book and type 2 to a Series, saving each to the database before
     * returning it. Any other type, or a missing object, returns null. The series path also saves
     * its nested books through getMySeriesFromJson.
     */
    private static Goods getAndUpdateGoodsFromMsgJson(JSONObject msgObj, int accessoryType) throws JSONException, SQLException {
        Goods goods = null;

        //从消息信息中获取书籍信息并更新书籍数据库信息
        if (accessoryType == 1) {
            JSONObject bookObj = msgObj.optJSONObject("book");
            if (bookObj != null) {
                goods = getMyBookFromJson(bookObj);
                BookStoreAndSetDAO.getInstance().insertOrUpdateBook((Book)goods);
            }
        } else if (accessoryType == 2) {
            JSONObject seriesObj = msgObj.optJSONObject("series");
            if (seriesObj != null) {
                goods = getMySeriesFromJson(seriesObj);

                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries((Series)goods, true);
            }
        }
        return goods;
    }

    /**
     * Returns the book_id of the first entry in book. It returns -1 when the status is not 1 or
     * the array is missing or empty. getInt throws if that first entry lacks a numeric book_id.
     */
    public static int parseUpdateInfo(String res) throws JSONException {
        JSONObject jObj = decodeRespAndSetTime(res);
        int bookId = -1;

        int status = getStatusAndCheckKick(jObj, false);

        if (status == 1) {

            JSONArray jBooks = jObj.optJSONArray("book");
            if (jBooks != null) {
                if (jBooks.length() > 0) {
                    JSONObject jbook = jBooks.optJSONObject(0);
                    if (jbook != null) {
                        bookId = jbook.getInt("book_id");
                    }
                }
            }
        }
        return bookId;
    }

    /**
     * Only the status matters here, and kick handling applies.
     */
    public static int parseActivateResp(String res) throws JSONException {
        JSONObject jObj = decodeRespAndSetTime(res);

        return getStatusAndCheckKick(jObj, true);
    }

    /**
     * Stores the parsed services for userId only when list has at least one entry, so a missing or
     * empty list leaves the stored services as they are. getJSONObject throws on an entry that is
     * not an object, before the store.
     */
    public static int parseService(String res, int userId) throws JSONException, SQLException {
        JSONObject jObj = decodeRespAndSetTime(res);
        int status = getStatusAndCheckKick(jObj, true);
        if (status == 1) {

            UserTokenDAO.getInstance().updateApiTime(Const.API_ID_GET_SERVICE);
            JSONArray jObjArray = jObj.optJSONArray("list"); // 服务列表
            if (jObjArray != null) {

                int aLen = jObjArray.length();
                if (aLen != 0) {

                    ArrayList<ServiceModel> dataList = new ArrayList<>();
                    for (int i = 0; i < aLen; i++) {
                        JSONObject serviceObj = jObjArray.getJSONObject(i);
                        if (serviceObj != null) {
                            int id = serviceObj.optInt("service_id");
                            long signedTime = serviceObj.optLong("signed_time");
                            String title = serviceObj.optString("title");
                            String info = serviceObj.optString("description");
                            String url = serviceObj.optString("url");

                            ServiceModel item = new ServiceModel(id, userId, title, signedTime, info, url, 1);
                            dataList.add(item);
                        }
                    }

                    BookStoreAndSetDAO.getInstance().putServiceList(dataList, userId);
                }
            }
        }

        return status;
    }

    /**
     * Fetches one service's details and inserts or updates its local row through
     * whetherInsertOrUpdateService. Kick checking is off, and nothing is returned.
     */
    public static void parseGetServiceInfo(String res, int serviceId, int userId) throws JSONException, SQLException {
        JSONObject jObj = decodeRespAndSetTime(res);

        int status = getStatusAndCheckKick(jObj, false);

        if (status == 1) {
            JSONObject infoObj = jObj.optJSONObject("info");

            // 获取信息
            int readType = infoObj.optInt("signed");
            String serviceTitle = infoObj.optString("title");
            String serviceInfo = infoObj.optString("description");
            String serviceUrl = infoObj.optString("url");
            long signedTime = infoObj.optLong("signed_time");
            // A missing signed time falls back to the current time in seconds, matching the
            // division by 1000; for example 5000 ms becomes 5.
            if (signedTime == 0) {
                signedTime = System.currentTimeMillis() / 1000;
            }

            whetherInsertOrUpdateService(serviceId, userId, readType, serviceTitle, serviceInfo, serviceUrl, signedTime);
        }
    }

    /**
     * Updates the row when one already exists for this service, user and read type. Otherwise read
     * type 1 goes through insertJoinService and every other type through insertReadService. The
     * ContentValues are filled once and reused by whichever call runs.
     */
    private static void whetherInsertOrUpdateService(int serviceId, int userId, int readType, String serviceTitle, String serviceInfo, String serviceUrl, long signedTime) throws SQLException {
        boolean isExist = BookStoreAndSetDAO.getInstance().serviceIsExistByType(serviceId, userId, readType);
        ContentValues cv = new ContentValues();
        BookStoreAndSetDAO.getInstance().setServiceCV(cv, serviceId, userId, serviceTitle, signedTime, serviceInfo, serviceUrl, readType);

        // 区分插入或修改
        if (isExist) {
            BookStoreAndSetDAO.getInstance().updateServiceByMemberId(cv, serviceId, userId);
        } else if (readType == 1) {//服务推送不会冲突
            // 参加信息存入数据库
            BookStoreAndSetDAO.getInstance().insertJoinService(userId, cv, serviceId);
        } else {
            BookStoreAndSetDAO.getInstance().insertReadService(cv);
        }

        //如果查询到 在APP内查询了状态为-1的，强制向服务器再次获取服务列表
        if (readType == -1) {
            // Raised after the row is written; this method only sets the flag and never clears it.
            MyApplication.instance.forceGetService = true;
        }
    }
}
