package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.LogTool;

import java.sql.SQLException;

/**
 * Device and app tokens, the client setting that came with the token registration, the members
 * known on this device and the time of the last successful request per api id and member. All
 * tables live in the bookshelf database, whose member table PayDAO also reads.
 * <p>
 * A member row is "logged in" (member_login_status 1) or "logged out" (2). The guest (member_type
 * 2) stays logged in; a login logs every other account out, and a logout does the same, so the
 * member restored at the next start is the account still logged in, or else the guest.
 */
public class UserTokenDAO {

    /** token_type of the device token */
    private static final int TOKEN_TYPE_DEVICE = 1;
    /** token_type of the app token */
    private static final int TOKEN_TYPE_APP = 2;

    private static final int MEMBER_TYPE_GUEST = 2;
    private static final int LOGIN_STATUS_LOGIN = 1;
    private static final int LOGIN_STATUS_LOGOUT = 2;

    /** api_time rows are kept per api id and member */
    private static final String API_TIME_WHERE = "api_id = ? AND member_id = ?";

    private static volatile UserTokenDAO instance;

    /**
     * Double-checked locking, like the other DAOs.
     */
    public static UserTokenDAO getInstance() {
        if (instance == null) {
            synchronized (UserTokenDAO.class) {
                if (instance == null) {
                    instance = new UserTokenDAO();
                }
            }
        }
        return instance;
    }

    private UserTokenDAO() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // token
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return the stored device token, or null when there is none
     */
    public String getDeviceToken() throws SQLException {
        return getToken(TOKEN_TYPE_DEVICE);
    }

    /**
     * @return the stored app token, or null when there is none
     */
    public String getAppToken() throws SQLException {
        return getToken(TOKEN_TYPE_APP);
    }

    public void putDeviceToken(String token, long createTime) throws SQLException {
        putToken(TOKEN_TYPE_DEVICE, token, createTime);
    }

    public void putAppToken(String token, long createTime) throws SQLException {
        putToken(TOKEN_TYPE_APP, token, createTime);
    }

    private String getToken(int tokenType) throws SQLException {
        String token = null;

        Cursor c = BookshelfDatabase.getInstance().query("token", new String[]{"token_value"},
                "token_type = ?", new String[]{String.valueOf(tokenType)}, null, null, null);

        try {
            if (c != null) {
                if (c.moveToNext()) {
                    token = c.getString(c.getColumnIndex("token_value"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get token", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return token;
    }

    /**
     * One row per token type; a new token replaces the old one.
     */
    private void putToken(int tokenType, String token, long createTime) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("token_type", tokenType);
        values.put("token_value", token);
        values.put("token_create_time", createTime);

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            db.delete("token", "token_type = ?", new String[]{String.valueOf(tokenType)});
            if (db.insert("token", "token_value", values) == -1) {
                throw new SQLException("insert token failed");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put token", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // client setting
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Replaces the stored setting with the one returned by the token registration.
     */
    public void putClientSetting(int appType, String appIdentifier, int companyId, String companyIdentifier,
                                 String coinName, String speedUrl, String shareUrl) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("app_type", appType);
        values.put("app_identifier", appIdentifier);
        values.put("company_id", companyId);
        values.put("company_identifier", companyIdentifier);
        values.put("coin_name", coinName);
        values.put("speed_url", speedUrl);
        values.put("share_url", shareUrl);

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            db.delete("client_setting", "1 = 1", null);
            if (db.insert("client_setting", "app_identifier", values) == -1) {
                throw new SQLException("insert client setting failed");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put client setting", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Copies the stored client setting into MyApplication.instance.appInfo. Nothing changes when
     * no setting is stored.
     */
    public void getClientSettingAndSetAppInfo() throws SQLException {
        Cursor c = BookshelfDatabase.getInstance().query("client_setting", null, null, null, null, null, null);

        try {
            if (c != null) {
                if (c.moveToNext()) {
                    int appType = c.getInt(c.getColumnIndex("app_type"));
                    String appIdentifier = c.getString(c.getColumnIndex("app_identifier"));
                    int companyId = c.getInt(c.getColumnIndex("company_id"));
                    String companyIdentifier = c.getString(c.getColumnIndex("company_identifier"));
                    String coinName = c.getString(c.getColumnIndex("coin_name"));
                    String speedUrl = c.getString(c.getColumnIndex("speed_url"));
                    String shareUrl = c.getString(c.getColumnIndex("share_url"));

                    MyApplication.instance.setRestOfAppInfoFields(appType, companyId, companyIdentifier, appIdentifier,
                            coinName, speedUrl, shareUrl);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get client setting", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // member
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The member to restore at start: the account that is still logged in, else the guest, both
     * only while logged in. Null when no member is stored, so a guest is registered.
     */
    public Member getLastLoginMember() throws SQLException {
        // Accounts come before the guest; among equals the latest login wins.
        String sql = "SELECT * FROM member WHERE member_login_status = ?"
                + " ORDER BY CASE WHEN member_type = ? THEN 1 ELSE 0 END, member_login_time DESC LIMIT 1";
        String[] selectionArgs = new String[]{String.valueOf(LOGIN_STATUS_LOGIN), String.valueOf(MEMBER_TYPE_GUEST)};

        return queryOneMember(sql, selectionArgs);
    }

    /**
     * @return the guest of this device, or null when none is stored
     */
    public Member getGuestMember() throws SQLException {
        String sql = "SELECT * FROM member WHERE member_type = ? ORDER BY member_login_time DESC LIMIT 1";
        String[] selectionArgs = new String[]{String.valueOf(MEMBER_TYPE_GUEST)};

        return queryOneMember(sql, selectionArgs);
    }

    private Member queryOneMember(String sql, String[] selectionArgs) throws SQLException {
        Member member = null;

        Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, selectionArgs);

        try {
            if (c != null) {
                if (c.moveToNext()) {
                    member = createMember(c);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get member", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return member;
    }

    private Member createMember(Cursor c) {
        return new Member(
                c.getInt(c.getColumnIndex("member_id")),
                c.getInt(c.getColumnIndex("member_type")),
                c.getInt(c.getColumnIndex("member_gender")),
                c.getLong(c.getColumnIndex("member_birthday")),
                c.getDouble(c.getColumnIndex("member_yue")),
                c.getString(c.getColumnIndex("member_identifier")),
                c.getString(c.getColumnIndex("member_login_token")),
                c.getString(c.getColumnIndex("member_nickname")),
                c.getString(c.getColumnIndex("member_account")),
                c.getString(c.getColumnIndex("member_mobile")),
                c.getString(c.getColumnIndex("member_mail")),
                c.getString(c.getColumnIndex("member_logo_url")),
                c.getInt(c.getColumnIndex("member_province")),
                c.getInt(c.getColumnIndex("member_login_status")),
                c.getLong(c.getColumnIndex("member_login_time")));
    }

    private ContentValues getMemberValues(Member member) {
        ContentValues values = new ContentValues();
        values.put("member_id", member.id);
        values.put("member_type", member.type);
        values.put("member_gender", member.gender);
        values.put("member_birthday", member.birthday);
        values.put("member_yue", member.yue);
        values.put("member_identifier", member.identifier);
        values.put("member_login_token", member.loginToken);
        values.put("member_nickname", member.nickname);
        values.put("member_account", member.account);
        values.put("member_mobile", member.mobile);
        values.put("member_mail", member.mail);
        values.put("member_logo_url", member.logoUrl);
        values.put("member_province", member.province);
        values.put("member_login_status", member.loginStatus);
        values.put("member_login_time", member.loginTime);
        return values;
    }

    /**
     * Stores the guest returned by the server, as it came; a stored row with the same id is
     * replaced.
     */
    public void insertGuest(Member member) throws SQLException {
        putMember(member.id, getMemberValues(member), false);
    }

    /**
     * Stores a member that has just logged in as the logged-in member, with its login time, and
     * logs every other account out.
     */
    public void updateMemberWhenLogin(Member member) throws SQLException {
        ContentValues values = getMemberValues(member);
        values.put("member_login_status", LOGIN_STATUS_LOGIN);

        putMember(member.id, values, true);
    }

    /**
     * Writes the member row (replacing a stored row with the same id), in one transaction with
     * logging the other accounts out when logoutOthers is set.
     */
    private void putMember(int memberId, ContentValues values, boolean logoutOthers) throws SQLException {
        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            if (logoutOthers) {
                ContentValues logout = new ContentValues();
                logout.put("member_login_status", LOGIN_STATUS_LOGOUT);
                db.update("member", logout, "member_type <> ? AND member_id <> ?",
                        new String[]{String.valueOf(MEMBER_TYPE_GUEST), String.valueOf(memberId)});
            }

            db.delete("member", "member_id = ?", new String[]{String.valueOf(memberId)});
            if (db.insert("member", "member_id", values) == -1) {
                throw new SQLException("insert member failed");
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put member", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Logs every account out, leaving the guest as the member restored at the next start.
     */
    public void logout() throws SQLException {
        ContentValues values = new ContentValues();
        values.put("member_login_status", LOGIN_STATUS_LOGOUT);

        int result = BookshelfDatabase.getInstance().update("member", values, "member_type <> ?",
                new String[]{String.valueOf(MEMBER_TYPE_GUEST)});
        if (result == -1) {
            throw new SQLException("fail to logout member");
        }
    }

    /**
     * Writes the fields refreshed by the user info request to the member's row.
     */
    public void updateMemberWhenGetUserInfo(Member member) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("member_nickname", member.nickname);
        values.put("member_mobile", member.mobile);
        values.put("member_mail", member.mail);
        values.put("member_logo_url", member.logoUrl);
        values.put("member_province", member.province);
        values.put("member_birthday", member.birthday);
        values.put("member_gender", member.gender);
        values.put("member_identifier", member.identifier);
        values.put("member_login_token", member.loginToken);
        values.put("member_yue", member.yue);

        updateMember(member.id, values);
    }

    /**
     * Writes the fields the user can edit on the info page to the member's row.
     */
    public void updateMemberWhenSaveInfo(Member member) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("member_province", member.province);
        values.put("member_gender", member.gender);
        values.put("member_nickname", member.nickname);
        values.put("member_birthday", member.birthday);
        values.put("member_logo_url", member.logoUrl);

        updateMember(member.id, values);
    }

    private void updateMember(int memberId, ContentValues values) throws SQLException {
        int result = BookshelfDatabase.getInstance().update("member", values, "member_id = ?",
                new String[]{String.valueOf(memberId)});
        if (result == -1) {
            throw new SQLException("fail to update member");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // api time
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Records now (ms) as the time of the last successful request of the api (Const.API_ID_*) for
     * the last login member.
     */
    public void updateApiTime(int apiId) throws SQLException {
        String[] whereArgs = apiTimeWhereArgs(apiId);
        ContentValues values = new ContentValues();
        values.put("api_id", apiId);
        values.put("member_id", whereArgs[1]);
        values.put("api_time", System.currentTimeMillis());

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            db.delete("api_time", API_TIME_WHERE, whereArgs);
            if (db.insert("api_time", "api_id", values) == -1) {
                throw new SQLException("insert api time failed");
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to update api time", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * @return the time (ms) of the last successful request of the api for the last login member,
     * or 0 when unknown or on a database error, so the request is sent
     */
    public long getApiTime(int apiId) {
        long time = 0;

        Cursor c = BookshelfDatabase.getInstance().query("api_time", new String[]{"api_time"},
                API_TIME_WHERE, apiTimeWhereArgs(apiId), null, null, null);

        try {
            if (c != null) {
                if (c.moveToNext()) {
                    time = c.getLong(c.getColumnIndex("api_time"));
                }
                c.close();
            }
        } catch (Exception e) {
            LogTool.error(e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return time;
    }

    /**
     * The api id and the id of the last login member (0 when none is stored or on a database
     * error), whose requests are timed.
     */
    private String[] apiTimeWhereArgs(int apiId) {
        int memberId = 0;
        try {
            Member member = getLastLoginMember();
            if (member != null) {
                memberId = member.id;
            }
        } catch (SQLException e) {
            LogTool.error(e);
        }
        return new String[]{String.valueOf(apiId), String.valueOf(memberId)};
    }
}
