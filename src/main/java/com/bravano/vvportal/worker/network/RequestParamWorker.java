/*
 * Builds the parameter sets sent with the app's server requests. Most builders return fresh string
 * maps; the two builders that can attach an image or file, third-party login and profile edits,
 * return RequestParams instead. Three private helpers read the current app, member and market
 * values from MyApplication.instance at call time. Each public builder starts from one of these
 * helpers and adds or overwrites its own keys. The token-only base has no user fields, so it
 * serves calls made before a user is known, such as account code, verification, registration and
 * login. Every value is read when the builder runs, so MyApplication.instance and its appInfo and
 * member must already be set up.
 */
package com.bravano.vvportal.worker.network;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.PrefsWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParamWorker {

    /**
     * Wire values for the onlyNode key in getCategoryBookParam: true sends "1" and false sends
     * "2".
     */
    public static final int CATEGORY_ONLY_NODE     = 1 ;
    public static final int CATEGORY_NOT_ONLY_NODE = 2 ;

    /**
     * Wire values for the nerf key in the book and series info builders: false sends "1" and true
     * sends "2".
     */
    public static final int DETAIL_INFO_NOT_NERF = 1 ;
    public static final int DETAIL_INFO_NERF     = 2 ;

    /**
     * Full base set for requests made as the current member: app token and identifiers, company,
     * member id, identifier and type, and market. Each call builds a new HashMap, so builders can
     * add or replace keys without affecting one another.
     */
    private static HashMap<String, String> getReqCommonParam() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put( "token"           , MyApplication.instance.appInfo.appToken          ) ;
        param.put( "appId"           , String.valueOf( 1454399845 )                     ) ;
        param.put( "appIdentifier"   , MyApplication.instance.appInfo.appIdentifier     ) ;
        param.put( "userId"          , String.valueOf( MyApplication.instance.member.id ) ) ;
        param.put( "userIdentifier"  , MyApplication.instance.member.identifier         ) ;
        param.put( "companyId"       , String.valueOf( MyApplication.instance.appInfo.companyId ) ) ;
        param.put( "companyIdentifier" , MyApplication.instance.appInfo.companyIdentifier ) ;
        param.put( "userType"        , String.valueOf( MyApplication.instance.member.type )        ) ;
        param.put( "marketId"        , MyApplication.instance.marketFlag ) ;
        return param ;
    }

    /**
     * Same keys as getReqCommonParam except userId, which takes the given id. userIdentifier and
     * userType still come from the current member, so they can describe a different user than
     * userId when memberId differs from member.id.
     */
    private static HashMap<String, String> getReqCommonParamWithMemberId(int memberId) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put( "token"           , MyApplication.instance.appInfo.appToken          ) ;
        param.put( "appId"           , String.valueOf( 1454399845 )                     ) ;
        param.put( "appIdentifier"   , MyApplication.instance.appInfo.appIdentifier     ) ;
        param.put( "userId"          , String.valueOf( memberId                        ) ) ;
        param.put( "userIdentifier"  , MyApplication.instance.member.identifier         ) ;
        param.put( "companyId"       , String.valueOf( MyApplication.instance.appInfo.companyId ) ) ;
        param.put( "companyIdentifier" , MyApplication.instance.appInfo.companyIdentifier ) ;
        param.put( "userType"        , String.valueOf( MyApplication.instance.member.type )        ) ;
        param.put( "marketId"        , MyApplication.instance.marketFlag ) ;
        return param ;
    }

    /**
     * Base set without any user fields, used where no user session is needed.
     */
    private static HashMap<String, String> getReqTokenParam() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put( "token"           , MyApplication.instance.appInfo.appToken      ) ;
        param.put( "companyId"       , String.valueOf( MyApplication.instance.appInfo.companyId )    ) ;
        param.put( "companyIdentifier" , MyApplication.instance.appInfo.companyIdentifier ) ;
        param.put( "appId"           , String.valueOf( 1454399845 )                 ) ;
        param.put( "appIdentifier"   , MyApplication.instance.appInfo.appIdentifier ) ;
        param.put( "marketId"        , MyApplication.instance.marketFlag ) ;
        return param ;
    }

    /**
     * Not built on the shared bases: token here is the device token passed in, not the app token.
     * A pad device is sent as deviceType "2" and anything else as "1".
     */
    public static Map<String, String> getSetTokenParam( String deviceToken , String oldToken ) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put( "token"      , deviceToken ) ;
        param.put( "os"         , "2" ) ;
        param.put( "osEdition"  , MyApplication.instance.appInfo.osVersion ) ;
        param.put( "deviceType" , MyApplication.instance.isPad ? "2" : "1" ) ;
        param.put( "deviceModel" , MyApplication.instance.appInfo.osVersion ) ;
        param.put( "screenSize"  , String.valueOf( DeviceInfoTool.getScreenSize() ) ) ;
        param.put( "market"      , MyApplication.instance.marketFlag ) ;
        param.put( "appId"     , String.valueOf( 1454399845 ) ) ;
        // oldToken is sent as an empty string unless PrefsWorker.getIsNotVersion2_2() returns
        // false, in which case the caller's old token is passed through. The key is present either
        // way.
        String _oldToken = "" ;
        if ( !PrefsWorker.getIsNotVersion2_2() )
            _oldToken = oldToken ;
        param.put( "oldToken"  , _oldToken ) ;
        return param ;
    }

    public static Map<String, String>  getGuestUserIdParam() {
        return  getReqTokenParam() ;
    }

    public static Map<String, String> getCategoryParam() {
        return getReqCommonParam() ;
    }

    public static Map<String, String> getKeywordParam() {
        return getReqCommonParam() ;
    }

    public static Map<String, String> getPageDataParam( int pageId ) {
        // time is fixed at "0" for every page request.
        HashMap<String, String> param = getReqCommonParam() ;
        param.put( "time" , "0" ) ;
        param.put( "pageId" , String.valueOf( pageId ) ) ;
        return param ;
    }

    public static Map<String, String> getBookInfoParam( boolean nerf ,
                                                        String bookCompanyIdentifier ,
                                                        String bookIdentifier ,
                                                        int bookId ,
                                                        int bookCompanyId ) {
        // The book's own company replaces the common base's companyId and companyIdentifier, so
        // the app's company moves to appCompanyId. For example, a book from company 7 in an app of
        // company 3 sends companyId=7 and appCompanyId=3.
        HashMap< String , String > param = getReqCommonParam() ;
        param.put( "companyId" , String.valueOf( bookCompanyId ) ) ;
        param.put( "companyIdentifier" , bookCompanyIdentifier ) ;
        param.put( "appCompanyId" , String.valueOf(  MyApplication.instance.appInfo.companyId  )  ) ;
        param.put( "bookId" , String.valueOf( bookId ) ) ;
        param.put( "bookIdentifier" , bookIdentifier ) ;
        if ( nerf ) {
            param.put( "nerf" , String.valueOf( DETAIL_INFO_NERF ) ) ;
        } else {
            param.put( "nerf" , String.valueOf( DETAIL_INFO_NOT_NERF ) ) ;
        }
        return param ;
    }

    public static Map<String, String> getSeriesInfoParam( boolean nerf , int seriesId , String seriesIdentifier ) {
        Map<String, String> param = getReqCommonParam() ;
        param.put( "seriesId" , String.valueOf( seriesId ) ) ;
        param.put( "seriesIdentifier" , seriesIdentifier ) ;
        // Same nerf mapping as in getBookInfoParam: true sends DETAIL_INFO_NERF.
        if ( nerf )
            param.put( "nerf" , String.valueOf( DETAIL_INFO_NERF ) ) ;
        else
            param.put( "nerf" , String.valueOf( DETAIL_INFO_NOT_NERF ) ) ;
        return param ;
    }

    public static Map<String, String> getSeriesBookParam( int seriesId , String series_identifier , int page ) {
        Map<String, String> param = getReqCommonParam() ;
        param.put( "seriesId" , String.valueOf( seriesId ) ) ;
        param.put( "seriesIdentifier" , series_identifier ) ;
        param.put( "page" , String.valueOf( page ) ) ;
        return param ;
    }

    public static Map<String, String> getCategoryBookParam( int categoryId ,
                                                            int page ,
                                                            boolean onlyNode ) {
        Map<String, String> param = getReqCommonParam() ;
        param.put( "categoryId" , String.valueOf( categoryId ) ) ;
        param.put( "page" , String.valueOf( page ) ) ;
        // For example, onlyNode true sends onlyNode=1.
        if ( onlyNode )
            param.put( "onlyNode" , String.valueOf( CATEGORY_ONLY_NODE ) ) ;
        else
            param.put( "onlyNode" , String.valueOf( CATEGORY_NOT_ONLY_NODE ) ) ;
        return param ;
    }

    public static Map<String, String> getSearchParam(String word) {
        Map<String, String> param = getReqCommonParam() ;
        param.put( "keyword" , word ) ;
        return param ;
    }

    /**
     * Uses the token-only base because the account is not yet tied to a logged-in user. action is
     * passed through as its decimal string.
     */
    public static Map<String, String> getCodeParam(String account, int action) {
        Map<String, String> param = getReqTokenParam() ;
        param.put("account" , account ) ;
        param.put("action" , String.valueOf( action ) ) ;
        return param ;
    }

    public static Map<String, String> verifyParam( String account, String code ) {
        Map<String, String> param = getReqTokenParam() ;
        param.put("account" , account ) ;
        param.put( "code" , code ) ;
        return param ;
    }

    public static Map<String, String> registerParam( String account , String password ) {
        Map<String, String> param = getReqTokenParam() ;
        param.put("account" , account ) ;
        param.put("password" , password ) ;
        return param ;
    }

    public static Map<String, String> loginParam(String account, String pass) {
        Map<String, String> param = getReqTokenParam() ;
        param.put("account" , account ) ;
        param.put( "password" , pass ) ;
        return param ;
    }

    public static Map<String, String>  logoutParam() {
        return getReqCommonParam() ;
    }

    /**
     * Unlike modifyPassParam, this sends no old password and no user fields. It sends only the
     * account and its new password on the token-only base.
     */
    public static Map<String, String> changeParam( String account , String newPass ) {
        Map<String, String> param = getReqTokenParam() ;
        param.put("account" , account ) ;
        param.put("password" , newPass ) ;
        return param ;
    }

    /**
     * Built on the full common base, so the request acts as the current member. The old password
     * goes under "old".
     */
    public static Map<String, String> modifyPassParam( String account , String oldPass , String newPass) {
        Map<String, String> param = getReqCommonParam() ;
        param.put("account" , account ) ;
        param.put("old" , oldPass ) ;
        param.put("password" , newPass ) ;
        return param ;
    }

    public static Map<String, String> getUserInfoParam() {
        return getReqCommonParam() ;
    }

    /**
     * The caller's userId, kept as a string, replaces the current member's id set by the base. The
     * phone account goes under "pn".
     */
    public static Map<String, String> bindPNParam( String userId , String account , String code ) {
        Map<String, String> param = getReqCommonParam() ;
        param.put("userId" , userId ) ;
        param.put("pn" , account ) ;
        param.put("code" , code ) ;
        return param ;
    }

    /**
     * Returns null if anything in the build throws, after logging the exception through LogTool.
     * Fields go in as ints here, unlike the string values of the map builders.
     */
    public static RequestParams thirdLoginParam( String uid , int type , int provinceId , int gender , String nickname , Bitmap logo ) {
        RequestParams param = null ;
        ByteArrayOutputStream out = null ;
        try {
            param = new RequestParams() ;
            setAsyncHttpTokenParam(param);
            param.put("thirdUserToken" , uid ) ;
            param.put("userType" , type ) ;
            param.put("province" , provinceId ) ;
            param.put("sex" , gender ) ;
            param.put("nickname" , nickname ) ;
            // The logo is optional. When given, it is encoded as PNG into memory and attached as a
            // stream read from that byte copy. PNG is lossless, so the quality argument of 100
            // does not change the output.
            if ( null != logo ) {
                out = new ByteArrayOutputStream() ;
                logo.compress(Bitmap.CompressFormat.PNG, 100, out);
                InputStream in = new ByteArrayInputStream(out.toByteArray());
                param.put("logo", in);
            }
        } catch ( Exception e ) {
            LogTool.error(e);
            param = null ;
        } finally {
            // The in-memory buffer is closed whether or not the build succeeded.
            if( null != out )
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return param ;
    }

    /**
     * Builds a profile update for one field chosen by type: 0 birthday, 1 province, 2 sex, 3
     * nickname, 4 head image file. Returns null for any other type, for an empty or null string in
     * types 0 and 3, and when the head image file is missing or cannot be opened. Only a non-null
     * result gets the token and user fields.
     */
    public static RequestParams saveInfoParam( int type , Object data ) {
        RequestParams param = null ;
        switch ( type ) {
            case 0:
                // Types 0 and 3 cast data to String, so any other object type there throws
                // ClassCastException.
                if ( !TextUtils.isEmpty( (String) data ) ) {
                    String dateStr = (String) data ;
                    Date date = null ;
                    SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd", Locale.CHINA );
                    try {
                        // A string that does not match yyyy-MM-dd leaves date null, and the
                        // current time is sent instead.
                        date = formatter.parse( dateStr );
                    } catch ( ParseException e ) {
                        e.printStackTrace();
                    }
                    long time = System.currentTimeMillis() ;
                    if ( null != date ) {
                        time = date.getTime() ;
                    }
                    // Converts milliseconds to whole seconds. For example, 1,500,000,000,123 ms
                    // becomes 1,500,000,000.
                    time = time / 1000 ;
                    param = new RequestParams() ;
                    param.put("birthday" , String.valueOf( time ) ) ;
                }
                break ;
            case 2:
                param = new RequestParams() ;
                // String.valueOf accepts any object here, so a null data sends the text "null".
                param.put("sex" , String.valueOf( data ) ) ;
                break ;
            case 1:
                param = new RequestParams() ;
                param.put("province" , String.valueOf( data ) ) ;
                break ;
            case 3:
                if ( !TextUtils.isEmpty( (String) data ) ) {
                    param = new RequestParams() ;
                    param.put("nickname" , (String) data) ;
                }
                break ;
            case 4:
                File file = FileTool.getHeadImgFileByMember() ;
                if (file.exists()) {
                    param = new RequestParams() ;
                    try {
                        param.put("logo" , file ) ;
                    } catch ( FileNotFoundException e ) {
                        e.printStackTrace();
                        param = null ;
                    }
                }
                break ;
        }
        // Added after the switch so that every field case gets the same identity fields. userId
        // and userType are strings of the current member's values.
        if ( null != param ) {
            setAsyncHttpTokenParam(param);
            param.put("userId" , String.valueOf( MyApplication.instance.member.id ) ) ;
            param.put("userType" , String.valueOf( MyApplication.instance.member.type ) ) ;
        }
        return param ;
    }

    /**
     * RequestParams counterpart of getReqTokenParam; appId goes in as an int rather than a string.
     */
    private static void setAsyncHttpTokenParam( RequestParams param ) {
        param.put("appId" , 1454399845 ) ;
        param.put("companyId" , String.valueOf( MyApplication.instance.appInfo.companyId ) ) ;
        param.put("token" , MyApplication.instance.appInfo.appToken ) ;
        param.put("appIdentifier", MyApplication.instance.appInfo.appIdentifier ) ;
        param.put("companyIdentifier" , MyApplication.instance.appInfo.companyIdentifier ) ;
        param.put("marketId" , MyApplication.instance.marketFlag ) ;
    }

    /**
     * Built on the token-only base. Uses snake_case keys for the login token and user type, unlike
     * the camelCase keys elsewhere.
     */
    public static Map<String, String> releaseDeviceParam(String account, String password, int userType, String loginToken) {
        Map<String, String> param = getReqTokenParam() ;
        param.put("account" , account ) ;
        param.put("password" , password ) ;
        param.put("user_login_token" , loginToken ) ;
        param.put("user_type" , String.valueOf( userType ) ) ;
        return param ;
    }

    public static Map<String, String> getBuyListParam() {
        return getReqCommonParam() ;
    }

    /**
     * The caller's id replaces the current member's id; see getReqCommonParamWithMemberId.
     */
    public static Map<String, String> getServiceParam(int userId) {
        return getReqCommonParamWithMemberId(userId);
    }

    public static Map<String, String> getServiceInfoParam(int userId, int serviceId) {
        Map<String, String> param = getReqCommonParamWithMemberId(userId) ;
        param.put("serviceId" , String.valueOf( serviceId ) ) ;
        return param ;
    }

    /**
     * startTime is sent as given, as a decimal string, with userId taken from the caller.
     */
    public static Map<String, String> getMessageParam(long startTime , int userId) {
        Map<String, String> param = getReqCommonParamWithMemberId( userId );
        param.put("time" , String.valueOf( startTime ) ) ;
        return param ;
    }

    public static Map<String, String> readMessageParam(int messageId) {
        Map<String, String> param = getReqCommonParam();
        param.put( "message_id" , String.valueOf( messageId ) );
        return param ;
    }

    public static Map<String, String> activateParam(String token) {
        Map<String, String> param = getReqCommonParam();
        param.put( "code" , token ) ;
        return param ;
    }

    /**
     * The caller supplies the series list already serialized, and it is sent unchanged under
     * "series".
     */
    public static Map<String, String> getBookIdBySeriesParam(String seriesJson) {
        Map<String, String> param = getReqCommonParam();
        param.put( "series" , seriesJson ) ;
        return param ;
    }

    public static Map<String, String> alipaySuccessParam(String outTradeNo) {
        Map<String, String> param = getReqCommonParam() ;
        param.put( "orderNo" , outTradeNo ) ;
        return param ;
    }

    /**
     * As in bindPNParam, the caller's userId replaces the current member's id.
     */
    public static Map<String, String> alipayParam(String userId , String itemId , String itemType ) {
        Map<String, String> param = getReqCommonParam() ;
        param.put( "userId" , userId ) ;
        param.put( "itemId" ,  itemId ) ;
        param.put( "itemType" , itemType ) ;
        return param ;
    }

    /**
     * Wraps one book in a one-element JSON array and sends its text under "list". The book's
     * companyId stays inside the JSON and does not replace the common base's companyId. A
     * JSONException from building the object is passed to the caller.
     */
    public static Map<String, String> updateListParam( int bookId , String bookIdentifier , int bookCompanyId , String bookCompanyIdentifier , long time ) throws JSONException {
        Map<String, String> param = getReqCommonParam() ;
        JSONArray ja = new JSONArray() ;
        JSONObject jo = new JSONObject() ;
        jo.put( "bookId" , bookId ) ;
        jo.put( "bookIdentifier" , bookIdentifier ) ;
        jo.put( "companyId" , bookCompanyId ) ;
        jo.put( "companyIdentifier" , bookCompanyIdentifier ) ;
        jo.put( "time" , time ) ;
        ja.put( jo ) ;
        param.put( "list" , ja.toString() ) ;
        return param ;
    }

}
