/*
 * Builds and sends the app's POST calls to a remote data API, and answers simple questions about
 * the device's network. Most methods follow one path: pick a base address, append an endpoint
 * name, take form parameters from RequestParamWorker, wrap them in a VVPRequestString with a
 * success and an error listener, optionally tag it, and hand it to
 * MyApplication.instance.addRequest. Except in readMessage, a success goes to onMyResponse, which
 * passes the raw body to the caller's VVPRequestCallback or, when there is none, to
 * ResponseWorker.parseDefaultResp. A subset of calls switches to the HTTPS base when
 * MyApplication.instance.requestSSL is set, and most of those send errors through a helper whose
 * boolean decides whether the same call is issued again. saveInfo and thirdLogin use the
 * android-async-http clients with a handler supplied by the caller.
 */
package com.bravano.vvportal.worker.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.util.CommonUtils;

import org.json.JSONException;

/**
 * All members are static and the class keeps no state of its own; the shared state it reads, such
 * as requestSSL and the mobile-download flags, lives on MyApplication.instance.
 */
public final class RequestWorker {

    /**
     * Two base addresses that differ only in scheme; each request appends one endpoint name, e.g.
     * NOT_SSL_API_URL + API_LOGIN, so the last path segment picks the server action. API_URL is
     * used only inside the branches where MyApplication.instance.requestSSL is true.
     */
    private static final String API_URL = "https://api.bookportal.example/index.php/manager/data/";
    private static final String NOT_SSL_API_URL = "http://api.bookportal.example/index.php/manager/data/";

    /**
     * Endpoint names appended to a base address. The string value, not the constant's name, is
     * what reaches the server, so spellings such as regist, searchByKeyWord or consumptionRecord
     * are kept as they are.
     */
    public static final String API_SET_TOKEN = "setToken";
    public static final String API_GET_GUEST_USER_ID = "getGuestUserId";
    public static final String API_GET_PAGE_DATA = "getPageData";
    public static final String API_GET_BOOK_INFO = "getBookInfo";
    public static final String API_GET_SERIES_INFO = "getSeriesInfo";
    public static final String API_GET_SERIES_BOOK = "getSeriesBook";
    public static final String API_GET_CATEGORY = "getCategory";
    public static final String API_GET_CATEGORY_BOOK = "getCategoryBook";
    public static final String API_GET_KEYWORD = "getKeyword";
    public static final String API_SEARCH_BY_KEYWORD = "searchByKeyWord";
    public static final String API_GET_BOOK_ID_BY_SERIES = "getBookIdBySeries";
    public static final String API_GET_CODE = "getCode";
    public static final String API_VERIFY_CODE = "verifyCode";
    public static final String API_REGISTER = "regist";
    public static final String API_LOGIN = "login";
    public static final String API_LOGOUT = "logout";
    public static final String API_GET_USER_INFO = "getUserInfo";
    public static final String API_SAVE_INFO = "saveUserInfo";
    public static final String API_THIRD_LOGIN = "thirdUserlogin";
    public static final String API_BIND_PN = "bindPN";
    public static final String API_GET_BUY_LIST = "consumptionRecord";
    public static final String API_CHANGE_PWD = "changePwd";
    public static final String API_RELEASE_DEVICE = "releaseDevice";
    public static final String API_ALIPAY = "alipay";
    public static final String API_ALIPAY_SUCCESS = "alipaySuccess";
    public static final String API_ACTIVATE = "active";
    public static final String API_GET_SERVICE = "getSignedList";
    public static final String API_GET_SERVICE_INFO = "getServiceInfo";
    public static final String API_GET_MESSAGE = "getMessage";
    public static final String API_READ_MESSAGE = "readMessage";

///////////////////////////////////////////////////////////////////////////
// 网络状况
///////////////////////////////////////////////////////////////////////////
    public static int getWifiStatus() {
        // Maps the active network to a code: 0 for no network or any type other than Wi-Fi and
        // mobile, 1 for mobile, 2 for Wi-Fi. For example, an active Ethernet connection yields 0,
        // the same as having no network. Only getType is checked, not whether the network is
        // actually connected.
        int netState;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which leads to the
        // first branch below.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        //没有活动的网络
        if (activeNetInfo == null) {
            netState = 0;
        } else {
            //有活动的网络
            int netType = activeNetInfo.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                //wifi网络
                netState = 2;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                //移动网络
                netState = 1;
            } else {
                //其他网络
                netState = 0;
            }
        }
        return netState;
    }

    /**
     * Returns true and broadcasts a no-Wi-Fi notice only on mobile data (status 1), when
     * mobileDownloadChecked is false, or when it is true but mobileDownload is false. Trace: on
     * Wi-Fi or with no network it returns false at once; on mobile with both flags true it also
     * returns false, so the caller may go ahead.
     */
    public static boolean whetherSendNoWifiNotify(int bid) {
        //4G 3G 2G
        if (RequestWorker.getWifiStatus() == 1) {
            // Checked first: while this flag is false the notice goes out whatever mobileDownload
            // holds.
            if (!MyApplication.instance.mobileDownloadChecked) {
                BroadcastTool.noWifiNotification(getShowDialog(bid));
                return true;
            } else if (!MyApplication.instance.mobileDownload) {
                BroadcastTool.noWifiNotification(getShowDialog(bid));
                return true;

            }
        }
        return false;
    }

    /**
     * Flag carried with the notice: true when bid is -1 or when CommonUtils.imageExists(bid, 1)
     * reports no image. For example, bid 7 with an existing image gives false, and bid -1 gives
     * true without any lookup.
     */
    private static boolean getShowDialog(int bid) {
        return bid == -1 || !CommonUtils.imageExists(bid, 1);
    }

    /**
     * Unlike getWifiStatus, this also requires isConnected, so a network that exists but is still
     * connecting counts as unavailable. Any network type counts once it is connected.
     */
    public static boolean networkIsAvailable() {
        ConnectivityManager connectivityManager= (ConnectivityManager) MyApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
        return (networkInfo!=null && networkInfo.isConnected());
    }

///////////////////////////////////////////////////////////////////////////
// 统一请求
///////////////////////////////////////////////////////////////////////////
    /**
     * response处理
     * @param callback
     * @param response
     */
    private static void onMyResponse(VVPRequestCallback callback, String response) {
        // A null callback means the caller wants the default handling. parseDefaultResp parses the
        // body, and a JSONException is only logged, so a malformed body never reaches the caller
        // as an exception.
        if (callback != null) {
            callback.onResponse(response);
        }else {
            try {
                ResponseWorker.parseDefaultResp(response);
            } catch (JSONException e) {
                LogTool.error(e);
            }
        }
    }

    /**
     * 通用错误处理
     * @param callback
     * @param error
     */
    public static void onMyError(VVPRequestCallback callback, VolleyError error) {
        // The callback is told before the error is logged, and a null callback only logs. onError
        // carries no error detail, so callers learn only that the request failed.
        if(callback != null)
            callback.onError();

        LogTool.error(error);
    }

    /**
     * 错误（包括SSL错误）通知callback，返回是否需要重试
     * @param callback
     * @param error
     */
    public static boolean onMyErrorWithSSLCheckThroughVolley(VVPRequestCallback callback, VolleyError error) {
        // Used by the calls that can re-issue themselves. It logs the error, notifies the
        // callback, and the returned flag tells the caller whether to send the same request again.
        // It returns false, so each error ends after a single onError.
        LogTool.error(error);
        if(callback != null)
            callback.onError();
        return false;
    }

    /**
     * Counterpart for android-async-http failures. It logs the Throwable and returns the retry
     * flag, false here; no callback is involved because those calls report through their own
     * handler.
     */
    public static boolean onMyErrorWithSSLCheckThroughAsyncHttp(Throwable error) {
        LogTool.error(error);
        return false;
    }

    /**
     * 距上次请求超过1小时才需要再次请求
     * @param apiId
     * @return
     */
    public static boolean needSendRequest(int apiId) {
        // Throttle check for one API id. The last send time comes from UserTokenDAO and is
        // compared with Const.API_INTERVAL using a strict greater-than. With last time T, a check
        // at T + API_INTERVAL returns false and one at T + API_INTERVAL + 1 returns true. This
        // method only reads the stored time and does not record a new one.
        long apiTime = UserTokenDAO.getInstance().getApiTime(apiId);
        long curTime = System.currentTimeMillis();
        return (curTime - apiTime > Const.API_INTERVAL);
    }

///////////////////////////////////////////////////////////////////////////
// 网络请求
///////////////////////////////////////////////////////////////////////////
    /**
     * 设置token
     */
    public static void setToken(String bundle, String token, String tag, final VVPRequestCallback callback) {
        // Sends bundle and token to the plain base. The form body is built by RequestParamWorker
        // while this method runs, not later when the request is sent.
        String url = NOT_SSL_API_URL + API_SET_TOKEN;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both listeners only forward to onMyResponse or onMyError, which choose between
                // the caller's callback and the default handling.
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getSetTokenParam(bundle, token));

        // TextUtils.isEmpty treats null and "" alike, so either one leaves the request untagged. A
        // tag matters only to code that later looks up requests by it.
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        // This method sends nothing itself; delivery depends on MyApplication.addRequest, and
        // results come back only through the listeners above.
        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取游客用户id
     * @param tag 取消用
     */
    public static void getGuestUserId(String tag, final VVPRequestCallback callback) {
        // Takes no caller data: getGuestUserIdParam supplies the whole body.
        String url = NOT_SSL_API_URL + API_GET_GUEST_USER_ID;

        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getGuestUserIdParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取页面数据
     * @param tag 取消用
     */
    public static void getPageData(String tag, final int pageId, final VVPRequestCallback callback) {
        // pageId is the only caller value in the body; the response comes back raw, like every
        // call routed through onMyResponse.
        String url = NOT_SSL_API_URL + API_GET_PAGE_DATA;

        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getPageDataParam(pageId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取书籍信息
     * @param tag 取消用
     */
    public static void getBookInfo(final boolean nerf, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, int bookId, String tag, final VVPRequestCallback callback) {
        // Argument order changes on the way to RequestParamWorker: bookCompanyId moves from first
        // place to last, after bookId. Keep the two signatures matched when editing either one.
        String url = NOT_SSL_API_URL + API_GET_BOOK_INFO;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getBookInfoParam(nerf, bookCompanyIdentifier, bookIdentifier, bookId, bookCompanyId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    public static void getSeriesInfo(boolean nerf, int seriesId, String seriesIdentifier, String tag, final VVPRequestCallback callback) {
        // nerf, seriesId and seriesIdentifier go to getSeriesInfoParam in the same order. Like the
        // other catalog calls, it uses the plain base whatever requestSSL holds.
        String url = NOT_SSL_API_URL + API_GET_SERIES_INFO;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getSeriesInfoParam(nerf, seriesId, seriesIdentifier));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取系列内的书籍列表
     * @param tag 取消用
     */
    public static void getSeriesBook(int seriesId, String seriesIdentifier, int pageIndex, String tag, final VVPRequestCallback callback) {
        // pageIndex selects one page of the series list. Asking for another page is a separate
        // call with its own listeners and its own tag.
        String url = NOT_SSL_API_URL + API_GET_SERIES_BOOK;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getSeriesBookParam(seriesId, seriesIdentifier, pageIndex));

        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取分类
     * @param tag 取消用
     */
    public static void getCategory(String tag, final VVPRequestCallback callback) {
        // No caller data. The response body goes unchanged to the callback or to the default
        // parser.
        String url = NOT_SSL_API_URL + API_GET_CATEGORY;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getCategoryParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取分类书籍列表
     * @param tag 取消用
     * @param categoryId 分类id
     */
    public static void getCategoryBook(int categoryId, int pageIndex, boolean onlyNode, String tag, final VVPRequestCallback callback) {
        // categoryId, pageIndex and onlyNode are passed through in that order, and paging works as
        // in getSeriesBook.
        String url = NOT_SSL_API_URL + API_GET_CATEGORY_BOOK;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getCategoryBookParam(categoryId, pageIndex, onlyNode));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取关键词
     * @param tag 取消用
     */
    public static void getKeyword(String tag, final VVPRequestCallback callback) {
        // Same shape as getCategory, with getKeywordParam building the body.
        String url = NOT_SSL_API_URL + API_GET_KEYWORD;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getKeywordParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取搜索结果
     * @param tag 取消用
     * @param keyword 关键词
     */
    public static void getSearchResult(String tag, String keyword, final VVPRequestCallback callback) {
        // Only keyword goes into the body, and this method does not check it for null or empty
        // before sending.
        String url = NOT_SSL_API_URL + API_SEARCH_BY_KEYWORD;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getSearchParam(keyword));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 根据系列获取书籍id
     * @param tag 取消用
     */
    public static void getBookIdBySeries(String tag, final VVPRequestCallback callback, String seriesJson) {
        // seriesJson is handed over as a ready string; this method neither parses nor checks it.
        // Here the callback comes before the data argument in the parameter list, unlike the
        // neighbouring methods.
        String url = NOT_SSL_API_URL + API_GET_BOOK_ID_BY_SERIES;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getBookIdBySeriesParam(seriesJson));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取验证码
     * @param tag 取消用
     */
    public static void getCode(final String tag, final String mobile, final int action, final VVPRequestCallback callback) {
        // Starts from the plain base and switches to the HTTPS base when requestSSL is set. The
        // flag is read on every call, so a re-issued call picks up any change.
        String url = NOT_SSL_API_URL + API_GET_CODE;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_GET_CODE;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a retry request the whole method runs again with the same tag, mobile, action
                // and callback, building a new request and re-reading requestSSL. The callback's
                // onError has already fired by then.
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if(shouldRetry)
                    getCode(tag, mobile, action, callback);
            }
        }, RequestParamWorker.getCodeParam(mobile, action));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 核对验证码
     * @param code 验证码
     */
    public static void verify(final String tag, final String mobile, final String code, final VVPRequestCallback callback) {
        // Same URL choice and retry path as getCode; mobile and code are sent for checking.
        String url = NOT_SSL_API_URL + API_VERIFY_CODE;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_VERIFY_CODE;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if(shouldRetry)
                    verify(tag, mobile, code, callback);
            }
        }, RequestParamWorker.verifyParam(mobile, code));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 注册
     */
    public static void register(final String tag, final String mobile, final String pwd, final VVPRequestCallback callback) {
        // mobile and pwd are passed as given to registerParam; this method does no checking or
        // encoding of its own.
        String url = NOT_SSL_API_URL + API_REGISTER;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_REGISTER;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if(shouldRetry)
                    register(tag, mobile, pwd, callback);
            }
        }, RequestParamWorker.registerParam(mobile, pwd));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 忘记密码
     */
    public static void forgetPwd(final String tag, final String mobile, final String pwd, final VVPRequestCallback callback) {
        // Shares the changePwd endpoint with modifyPass; the two differ only in the body, built
        // here by changeParam from mobile and pwd.
        String url = NOT_SSL_API_URL + API_CHANGE_PWD;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_CHANGE_PWD;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if(shouldRetry)
                    forgetPwd(tag, mobile, pwd, callback);
            }
        }, RequestParamWorker.changeParam(mobile, pwd));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 修改密码
     * @param mobile
     * @param oldPwd 旧密码
     * @param newPwd 新密码
     */
    public static void modifyPass(final String tag, final String mobile, final String oldPwd, final String newPwd, VVPRequestCallback callback) {
        // Same endpoint as forgetPwd, but the body from modifyPassParam carries mobile together
        // with both the old and the new password.
        String url = NOT_SSL_API_URL + API_CHANGE_PWD;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_CHANGE_PWD;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if(shouldRetry)
                    modifyPass(tag, mobile, oldPwd, newPwd, callback);
            }
        }, RequestParamWorker.modifyPassParam(mobile, oldPwd, newPwd));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 登录
     * @param pwd 密码
     */
    public static void login(final String tag, final String mobile, final String pwd, VVPRequestCallback callback) {
        // Same URL choice and retry path as getCode; on a retry the same mobile and pwd are sent
        // again.
        String url = NOT_SSL_API_URL + API_LOGIN;
        if (MyApplication.instance.requestSSL)
            url = API_URL + API_LOGIN;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if (shouldRetry)
                    login(tag, mobile, pwd, callback);
            }
        }, RequestParamWorker.loginParam(mobile, pwd));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 退出
     */
    public static void logout(final String tag, VVPRequestCallback callback) {
        // The body comes from logoutParam with no caller values; on a retry only tag and callback
        // are reused.
        String url = NOT_SSL_API_URL + API_LOGOUT;
        if (MyApplication.instance.requestSSL)
            url = API_URL + API_LOGOUT;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if (shouldRetry)
                    logout(tag, callback);
            }
        }, RequestParamWorker.logoutParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取用户信息
     */
    public static void getUserInfo(final String tag, VVPRequestCallback callback) {
        // Same pattern as logout, with getUserInfoParam building the body.
        String url = NOT_SSL_API_URL + API_GET_USER_INFO;
        if (MyApplication.instance.requestSSL)
            url = API_URL + API_GET_USER_INFO;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if (shouldRetry)
                    getUserInfo(tag, callback);
            }
        }, RequestParamWorker.getUserInfoParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 保存用户信息
     */
    public static void saveInfo(int type, Object value, AsyncHttpResponseHandler handler) {
        // When saveInfoParam returns null, nothing is sent and handler is never called, so the
        // caller gets no signal in that case.
        RequestParams params = RequestParamWorker.saveInfoParam(type, value);

        if (params != null) {
            String url = NOT_SSL_API_URL + API_SAVE_INFO;
            if (MyApplication.instance.requestSSL)
                url = API_URL + API_SAVE_INFO;
            // A new AsyncHttpClient is made on each call, so the three timeouts, each set to 3,
            // affect only this request. post is asynchronous and returns before handler runs.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(3);
            client.setResponseTimeout(3);
            client.setConnectTimeout(3);
            client.post(url, params, handler);
        }
    }

    /**
     * 第三方登录，参数为空时不发送请求
     * @param openId
     * @param userType
     * @param provinceCode 用户省code
     * @param sex
     * @param userName     用户昵称
     * @param avatar       用户头像
     * @param handler
     * @return 是否已发送请求
     */
    public static boolean thirdLogin(String openId, int userType, int provinceCode, int sex, String userName, Bitmap avatar, AsyncHttpResponseHandler handler) {
        // The return value only reports whether parameters were built and a post was made; the
        // login result arrives through handler.
        boolean isOpen = false;
        RequestParams params = RequestParamWorker.thirdLoginParam(openId, userType, provinceCode, sex, userName, avatar);

        if (params != null) {
            String url = NOT_SSL_API_URL + API_THIRD_LOGIN;
            if (MyApplication.instance.requestSSL) {
                url = API_URL + API_THIRD_LOGIN;
            }

            // SyncHttpClient runs the request on the calling thread and returns after handler has
            // been invoked. On Android this means the method must not be called from the main
            // thread.
            SyncHttpClient client = new SyncHttpClient();
            client.post(url, params, handler);

            isOpen = true;
        }

        return isOpen;
    }

    /**
     * 绑定手机号
     * @param tag
     */
    public static void bindPN(final String tag, final String mobile, final String code, final String userId, final VVPRequestCallback callback) {
        // userId moves to the front when the body is built, because bindPNParam takes userId,
        // mobile and code in that order.
        String url = NOT_SSL_API_URL + API_BIND_PN;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_BIND_PN;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if(shouldRetry)
                    bindPN(tag, mobile, code, userId, callback);
            }
        }, RequestParamWorker.bindPNParam(userId, mobile, code));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 释放设备
     * @param tag   取消用
     * @param userType 用户类型
     */
    public static void releaseDevice(String tag, VVPRequestCallback callback, String account, String password, int userType, String loginToken) {
        // Chooses its base by requestSSL but reports errors through onMyError, so a failure is
        // never re-issued. The credentials and loginToken go straight to releaseDeviceParam.
        String url = NOT_SSL_API_URL + API_RELEASE_DEVICE;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_RELEASE_DEVICE;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.releaseDeviceParam(account, password, userType, loginToken));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 支付宝支付
     * @param tag 取消用
     */
    public static void alipay(String tag, String mid, String bsid, String bsuid, VVPRequestCallback callback) {
        // Always uses the plain base; mid, bsid and bsuid pass unchanged to alipayParam.
        String url = NOT_SSL_API_URL + API_ALIPAY;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.alipayParam(mid, bsid, bsuid));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 支付宝支付成功
     */
    public static void alipaySuccess(String out_trade_no, String tag, VVPRequestCallback callback) {
        // Sends out_trade_no to the success endpoint. Here tag comes second, after the data
        // argument.
        String url = NOT_SSL_API_URL + API_ALIPAY_SUCCESS;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.alipaySuccessParam(out_trade_no));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取历史购买记录
     */
    public static void getBuyList(final String tag, VVPRequestCallback callback) {
        // Same URL choice and retry path as getCode, with no caller values in the body.
        String url = NOT_SSL_API_URL + API_GET_BUY_LIST;
        if(MyApplication.instance.requestSSL)
            url = API_URL + API_GET_BUY_LIST;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean shouldRetry = onMyErrorWithSSLCheckThroughVolley(callback, error);
                if(shouldRetry)
                    getBuyList(tag, callback);
            }
        }, RequestParamWorker.getBuyListParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取服务列表
     */
    public static void getService(String tag, int userId, VVPRequestCallback callback) {
        // userId is an int here, while bindPN takes a String userId; it is passed as-is to
        // getServiceParam.
        String url = NOT_SSL_API_URL + API_GET_SERVICE;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getServiceParam(userId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取服务信息
     */
    public static void getServiceInfo(final String tag, int uid, final int serviceId, VVPRequestCallback callback) {
        // uid and serviceId go to getServiceInfoParam in that order; errors go to onMyError
        // without any retry.
        String url = NOT_SSL_API_URL + API_GET_SERVICE_INFO;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getServiceInfoParam(uid, serviceId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 获取消息列表
     */
    public static void getMessage(final String tag, int uid, long upTime, VVPRequestCallback callback) {
        // upTime and uid swap places when the body is built, because getMessageParam takes upTime
        // first.
        String url = NOT_SSL_API_URL + API_GET_MESSAGE;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.getMessageParam(upTime, uid));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 已读消息接口
     */
    public static void readMessage(final String tag, int messageId, VVPRequestCallback callback) {
        // messageId is the only value sent, and like the catalog calls it always uses the plain
        // base.
        String url = NOT_SSL_API_URL + API_READ_MESSAGE;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.readMessageParam(messageId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }

    /**
     * 激活接口
     */
    public static void activate(String tag, String code, VVPRequestCallback callback) {
        // code is the only value sent; errors go through onMyError without any retry.
        String url = NOT_SSL_API_URL + API_ACTIVATE;
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMyResponse(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMyError(callback, error);
            }
        }, RequestParamWorker.activateParam(code));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        MyApplication.instance.addRequest(request);
    }
}
