/*
 * Collects the app's shared constants: string names for actions and for the keys of values sent
 * with them, small int codes grouped by topic (page indexes, app and item types, pay, download,
 * message and login states, worker request flags), database file names, time spans and the pieces
 * from which the API base URLs are joined. It runs no logic and keeps no state; every field is
 * static final, and the nested abstract classes only group related values under one name. Each
 * value is a constant expression, so a class that reads one takes a copy of it when built, and
 * changing a value means rebuilding every class that uses it.
 */
package com.bravano.vvportal.constants;

/**
 * Not final and with an implicit public constructor, but nothing in it needs an instance, since
 * every field and nested class is static.
 */
public class Const {

    /** fragment之间消息通知 */

    /** fragment之间请求请求获取bs数据 */
    public static final String ACTION_BS_GET_DATA = "action_bs_get_data";
    /** viewerLoginFragment登录成功 */
    public static final String ACTION_VIEWER_LOGIN_SUCCESS = "action_viewer_login_success";
    /** viewerBuyFragment支付成功 */
    public static final String ACTION_VIEWER_BOOK_PAY_SUCCESS = "action_viewer_book_pay_success";
    /** fragment之间返回bs数据 */
    public static final String ACTION_BS_RETURN_DATA = "action_bs_return_data";
    /** fragment间 数据刷新广播 */
    public static final String ACTION_REC_REFRESH_DATA_TO_BS = "action_rec_refresh_data_to_bs";

    /** fragment之间请求请求获取bs数据 */
    public static final String ACTION_BS_SERIES_GET_DATA = "action_bs_series_get_data";
    /** fragment之间返回bs数据 */
    public static final String ACTION_BS_SERIES_RETURN_DATA = "action_bs_series_return_data";

    /** fragment之间请求请求获取search数据 */
    public static final String ACTION_SEARCH_GET_KEYWORD = "action_search_get_keyword";
    /** fragment之间返回search数据 */
    public static final String ACTION_SEARCH_RETURN_KEYWORD = "action_search_return_keyword";

    /** fragment之间请求请求获取search数据 */
    public static final String ACTION_SEARCH_GET_RECORD = "action_search_get_record";
    /** fragment之间返回search数据 */
    public static final String ACTION_SEARCH_RETURN_RECORD = "action_search_return_record";

    public static final String KEY_BS_UPDATE_FLAG = "key_bs_update_flag";

    /** fragment之间请求获取per的未读数据 */
    public static final String ACTION_GET_MSG_COUNT = "action_get_msg_count";
    /** 未读消息数减少 */
    public static final String ACTION_DECREASE_MSG_COUNT = "action_decrease_msg_count";
    /** fragment之间返回per的未读数据 */
    public static final String ACTION_PER_RETURN_MSG = "action_per_return_msg";

    /** fragment之间请求获取per的未支付数据 */
    public static final String ACTION_PER_GET_PURCHASE = "action_per_get_purchase";
    /** fragment之间返回per的未支付数据 */
    public static final String ACTION_PER_RETURN_PURCHASE = "action_per_return_purchase";

    /** 通知perFragment获取消息 */
    public static final String ACTION_PER_GET_MSG = "action_per_get_msg";


    /** bookDetailFragment通知bookSetFragment刷新收藏按钮 */
    public static final String ACTION_BOOK_DETAIL_ADD_COLL_SUCCESS = "action_book_detail_add_coll_success";
    /**
     * Book and series each have their own add and delete string, four in all, so a change to a
     * book's collect state and one to a series' are told apart by name alone.
     */
    public static final String ACTION_BOOK_DETAIL_DEL_COLL_SUCCESS = "action_book_detail_del_coll_success";
    /** seriesDetailFragment通知bookSetFragment刷新收藏按钮 */
    public static final String ACTION_SERIES_DETAIL_ADD_COLL_SUCCESS = "action_series_detail_add_coll_success";
    public static final String ACTION_SERIES_DETAIL_DEL_COLL_SUCCESS = "action_series_detail_del_coll_success";

    public static final String ACTION_HAS_GOT_PURCHASE = "action_has_got_purchase";

    public static final String ACTION_SERIES_PAY_SUCCESS = "action_series_pay_success";
    public static final String ACTION_BOOK_PAY_SUCCESS = "action_book_pay_success";

    public static final String ACTION_ADD_COLL_TO_BS = "action_add_coll_to_bs";

    /**
     * The PAY_SUCCESS and PAY_FAIL pair here and the ALIPAY_ALIPAY pair further down are different
     * strings, so matching one pair never matches the other.
     */
    public static final String ACTION_ALIPAY_PAY_SUCCESS = "action_alipay_pay_success";
    public static final String ACTION_ALIPAY_PAY_FAIL = "action_alipay_pay_fail";

    public static final String ACTION_ALIPAY_SUCCESS_TO_PURCHASE = "action_alipay_success_to_purchase";
    public static final String ACTION_ALIPAY_PAY_CONFIRM = "action_alipay_pay_confirm";

    public static final String ACTION_ALIPAY_ALIPAY_SUCCESS = "acton_alipay_alipay_success";
    public static final String ACTION_ALIPAY_ALIPAY_FAIL = "action_alipay_alipay_fail";

    /** 返回数据worker广播 */
    public static final String ACTION_WORKER_REC_SUCCESS = "action_worker_rec_success";
    /**
     * From ACTION_WORKER_REC through ACTION_WORKER_MORE, each worker stem has a _SUCCESS and a
     * _FAIL string that share everything but the suffix; renaming a stem means changing both
     * halves.
     */
    public static final String ACTION_WORKER_REC_FAIL = "action_worker_rec_fail";

    public static final String ACTION_WORKER_BS_SUCCESS = "action_worker_bs_success";
    public static final String ACTION_WORKER_BS_FAIL = "action_worker_bs_fail";

    public static final String ACTION_WORKER_DIS_INDEX_SUCCESS = "action_worker_dis_index_success";
    public static final String ACTION_WORKER_DIS_INDEX_FAIL = "action_worker_dis_index_fail";

    public static final String ACTION_WORKER_DIS_RANK_SUCCESS = "action_worker_dis_rank_success";
    public static final String ACTION_WORKER_DIS_RANK_FAIL = "action_worker_dis_rank_fail";

    public static final String ACTION_WORKER_LOGIN_SUCCESS = "action_worker_login_success";
    public static final String ACTION_WORKER_LOGIN_FAIL = "action_worker_login_fail";

    //修改密码广播
    public static final String ACTION_WORKER_REGISTER_MODIFY_PASS_SUCCESS = "action_worker_register_modify_pass_success";
    public static final String ACTION_WORKER_REGISTER_MODIFY_PASS_FAIL = "action_worker_register_modify_pass_fail";
    public static final String ACTION_WORKER_REGISTER_ONE_SUCCESS = "action_worker_register_one_success";
    public static final String ACTION_WORKER_REGISTER_ONE_FAIL = "action_worker_register_one_fail";
    public static final String ACTION_WORKER_REGISTER_TWO_SUCCESS = "action_worker_register_two_success";
    public static final String ACTION_WORKER_REGISTER_TWO_FAIL = "action_worker_register_two_fail";

    public static final String ACTION_WORKER_EDIT_INFO_SUCCESS = "action_worker_edit_info_success";
    public static final String ACTION_WORKER_EDIT_INFO_FAIL = "action_worker_edit_info_fail";

    public static final String ACTION_WORKER_PERSONAL_USER_INFO_SUCCESS = "action_worker_personal_user_info_success";
    public static final String ACTION_WORKER_PERSONAL_USER_INFO_FAIL = "action_worker_personal_user_info_fail";

    public static final String ACTION_WORKER_PERSONAL_MESSAGE_MESSAGE_SUCCESS = "action_worker_personal_message_message_success";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_MESSAGE_FAIL = "action_worker_personal_message_message_fail";

    public static final String ACTION_WORKER_PERSONAL_MESSAGE_PERSONAL_SUCCESS = "action_worker_personal_message_personal_success";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_PERSONAL_FAIL = "action_worker_personal_message_personal_fail";

    public static final String ACTION_WORKER_PERSONAL_BUY_LIST_SUCCESS = "action_worker_personal_buy_list_success";
    public static final String ACTION_WORKER_PERSONAL_BUY_LIST_FAIL = "action_worker_personal_buy_list_fail";

    public static final String ACTION_WORKER_SEARCH_KEYWORD_SUCCESS = "action_worker_search_keyword_success";
    public static final String ACTION_WORKER_SEARCH_KEYWORD_FAIL = "action_worker_search_keyword_fail";

    public static final String ACTION_WORKER_SEARCH_SEARCH_SUCCESS = "action_worker_search_search_success";
    public static final String ACTION_WORKER_SEARCH_SEARCH_FAIL = "action_worker_search_search_fail";

    public static final String ACTION_WORKER_THIRD_LOGIN_SUCCESS = "action_worker_third_login_success";
    public static final String ACTION_WORKER_THIRD_LOGIN_FAIL = "action_worker_third_login_fail";
    /**
     * Beyond success and fail, third-party login has these two further outcomes, four actions in
     * all.
     */
    public static final String ACTION_WORKER_THIRD_LOGIN_BIND_PN = "action_worker_third_login_bind_pn";
    public static final String ACTION_WORKER_THIRD_LOGIN_KICK_MEMBER = "action_worker_third_login_kick_member";

    public static final String ACTION_CLOSE_SERIES_DIALOG = "action_close_series_dialog";

    public static final String ACTION_WORKER_DETAIL_SUCCESS = "action_worker_detail_success";
    public static final String ACTION_WORKER_DETAIL_FAIL = "action_worker_detail_fail";

    public static final String ACTION_THIRD_LOGIN_SET_BTN_TRUE = "action_third_login_set_btn_true";

    public static final String ACTION_PAY_DUPLICATE = "action_pay_duplicate";

    public static final String ACTION_WORKER_MORE_SUCCESS = "action_worker_more_success";
    public static final String ACTION_WORKER_MORE_FAIL = "action_worker_more_fail";

    public static final String ACTION_CLEAR_CACHE_SUCCESS = "action_clear_cache_success";

    public static final String ACTION_LOGIN_SUCCESS = "action_login_success";
    public static final String ACTION_LOGOUT_SUCCESS = "action_logout_success";
    public static final String ACTION_REFRESH_CATEGORY_DATA = "action_refresh_category_data";
    public static final String ACTION_BEEN_KICK = "action_been_kick";

    /**
     * The six download actions are strings of their own, separate from the int states in
     * SeriesBookDownStatus, which number wait, start, progress, stop and finish 0 to 4.
     */
    public static final String ACTION_DOWNLOAD_START = "action_download_start";
    public static final String ACTION_DOWNLOAD_STOP = "action_download_stop";
    public static final String ACTION_DOWNLOAD_WAIT = "action_download_wait";
    public static final String ACTION_DOWNLOAD_UPDATE_PROGRESS = "action_download_update_progress";
    public static final String ACTION_DOWNLOAD_OK = "action_download_ok";
    public static final String ACTION_DOWNLOAD_ERROR = "action_download_error";

    public static final String ACTION_PAY_FRAG_GET_BOOK_SUCCESS = "action_pay_frag_get_book_success";
    public static final String ACTION_PAY_FRAG_GET_SERIES_SUCCESS = "action_pay_frag_get_series_success";
    public static final String ACTION_PAY_FRAG_GET_INFO_FAIL = "action_pay_frag_get_info_fail";

    /** fragment 参数 */
    public static final String KEY_FRAG_VOLLEY_TAG = "key_frag_volley_tag";
    /**
     * KEY_DATA_FRAG_DATA and its _2 variant are two different keys, so a second value can travel
     * beside the first without replacing it.
     */
    public static final String KEY_DATA_FRAG_DATA = "key_data_frag_data";
    public static final String KEY_DATA_FRAG_DATA_2 = "key_data_frag_data_2";
    public static final String KEY_DETAIL_ITEM_TYPE = "key_detail_item_type";
    public static final String KEY_DETAIL_ITEM_ID = "key_detail_item_id";

    public static final String KEY_BOOKSHELF_TYPE = "key_bookshelf_type";
    public static final String KEY_BOOKSHELF_ITEM_ID = "key_bookshelf_item_id";
    public static final String KEY_BOOKSHELF_SERIES_ID = "key_bookshelf_series_id";
    public static final String KEY_BOOKSHELF_SERIES_PAY_STATUS = "key_bookshelf_pay_status";

    public static final String KEY_ALIPAY_ENTITY = "key_alipay_entity";

    /** worker参数 */
    public static final String KEY_WORKER_DATA = "key_worker_data";
    /**
     * Worker values run from KEY_WORKER_DATA through _4, plus a flag key and an error-code key,
     * each a separate string, so up to six values can sit side by side.
     */
    public static final String KEY_WORKER_DATA_2 = "key_worker_data_2";
    public static final String KEY_WORKER_DATA_3 = "key_worker_data_3";
    public static final String KEY_WORKER_DATA_4 = "key_worker_data_4";
    public static final String KEY_WORKER_FLAG = "key_worker_flag";
    public static final String KEY_WORKER_ERROR_CODE = "key_worker_error_code";

    public static final String KEY_DOWNLOAD_ID = "key_download_id";
    public static final String KEY_DOWNLOAD_PROGRESS = "key_download_progress";

    //activity类型
    public static final int ACT_TYPE_WELCOME = 0;
    /**
     * ACT_TYPE values 0 to 3 reuse numbers from other sets: 1 is also AppType.BOOK_SINGLE and
     * ITEM_TYPE_BOOK, and 3 is also AppType.BOOK_STORE. An int alone therefore does not show which
     * set it belongs to; the key or field carrying it must.
     */
    public static final int ACT_TYPE_BOOK_STORE = 1;
    public static final int ACT_TYPE_BOOK_SET = 2;
    public static final int ACT_TYPE_BOOK = 3;

    //pagerStoreFragment假页
    public static abstract class PagerStoreFakePage {
        /** 推荐假页index */
        public static final int RECOMMEND = 0;

        /** 发现假页index */
        public static final int DISCOVER = 101;

        /** 书架假页index */
        public static final int BOOKSHELF = 102;

        /** 个人假页index */
        public static final int PERSONAL = 103;

        /** 轻应用插应用书架假页index */
        public static final int LIGHT_BOOKSHELF = 201;

        /** 轻应用插应用个人假页index */
        public static final int LIGHT_PERSONAL = 202;
    }

    //bookSetFragment假页
    public static abstract class PagerBookSetPage {
        /** 首页假页index */
        public static final int HOME = 0;

        /** 个人假页index */
        public static final int PERSONAL = 1;
    }



    /**注册时类型*/
    public static final int REGISTER_TYPE_REGISTER = 1;//注册
    /**
     * Register types and the REGISTER_CODE_ACTION values below both run 1 to 3 with bind as 3, yet
     * 2 means forget-password in one set and change in the other, so keep each value with its own
     * set.
     */
    public static final int REGISTER_TYPE_FORGET_PWD = 2;//忘记密码
    public static final int REGISTER_TYPE_BIND = 3;//第三方登录绑定

    /**是否验证通过*/
    public static final int REGISTER_CODE_ACTION_REGISTER = 1;
    public static final int REGISTER_CODE_ACTION_CHANGE = 2;
    public static final int REGISTER_CODE_ACTION_BIND_PN = 3;

    /** 书包假页类型 */
    public static abstract class BookPackagePage {
        /** 封面假页index */
        public static final int COVER = 0;
        /** 内容假页index */
        public static final int CONTENT = 1;
    }

    /** vvPortal应用类型 */
    public static abstract class AppType {
        /** 独立版图书单册书app type */
        public static final int BOOK_SINGLE = 1;
        /** 独立版图书书集app type */
        public static final int BOOK_SET = 2;
        /** vvPortal应用类型 书城 */
        public final static int BOOK_STORE = 3;
        /** vvPortal应用类型 插应用 */
        public final static int BOOK_PACKAGE = 4;
        /** vvPortal应用类型 轻应用 */
        public static final int BOOK_STORE_LIGHT = 5;

        /** 左右上下推荐数据 显示类型_左右 */
        public static final int SHOW_TYPE_HEAVY = 1;
        /** 左右推荐数据 显示类型_上下 */
        public static final int SHOW_TYPE_LIGHT = 0;
    }

    /** bookSet_detail item是书还是书集 */
    public static final int ITEM_TYPE_BOOK = 1;
    /**
     * Book 1 and series 2 here equal MsgAccessoryType.BOOK and SERIES, but they are separate
     * constants and can change apart.
     */
    public static final int ITEM_TYPE_SERIES = 2;

    /** token发送flag */
    public static abstract class TokenSendFlag {
        /**
         * Starts at 1, so an int left at 0 matches neither NOT_SEND nor SEND.
         */
        public static final int NOT_SEND = 1;
        public static final int SEND = 2;
    }

    /** 数据库文件名 */
    public abstract static class dbName2_2 {
        /**
         * Bare file names with no directory; the two differ, so bookshelf and download data each
         * name their own file.
         */
        public static final String BOOKSHELF = "vvportal_2_2.db";
        public static final String DOWNLOAD = "startiadownload.db";
    }

    /** API get */
    public static final String USER_LOGO_URL = "http://api.bookportal.example/files/html/users/";
    /**
     * Host and trailing slash only, with no scheme; API_URL and API_URL_SECURITY put HTTP or HTTPS
     * before it and API_PATH after it.
     */
    public static final String BASE_URL = "api.bookportal.example/";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";

    /**
     * Private, so other classes reach this path only through the two joined URLs; it has no
     * leading slash because BASE_URL already ends with one.
     */
    private static final String API_PATH = "index.php/manager/data/";
    /**
     * Written out whole rather than built from HTTP and BASE_URL, so editing those leaves this,
     * CRASH_LOG_URL and USER_LOGO_URL unchanged.
     */
    public static final String STATISTIC_URL = "http://statupload.bookportal.example/temp/";
    public static final String CRASH_LOG_URL = "http://logupload.bookportal.example/templog/";

    /**
     * Joins scheme, host with its slash, then path, giving exactly one slash between host and
     * path. All three parts are constant expressions declared above, so the result is fixed at
     * build time and can never see a part still unset. API_URL_SECURITY below joins the same host
     * and path and differs only in using HTTPS.
     */
    public static final String API_URL = HTTP + BASE_URL + API_PATH;
    public static final String API_URL_SECURITY = HTTPS + BASE_URL + API_PATH;

    /** 当前源码版本 */
    public static final String CUR_SRC_VER = "2.6.1";

    /** 市场标记 */
    public static final String MARKET_FLAG_IN_HOUSE = "1";

    //api 方法id
    public static final int API_ID_GET_REC_DATA = 0;
    /**
     * Together with API_ID_GET_REC_DATA these run 0 to 9 with no gaps, ten ids in all.
     */
    public static final int API_ID_GET_CATEGORY = 1;
    public static final int API_ID_GET_RANK_LIST = 2;
    public static final int API_ID_GET_USER_INFO = 3;
    public static final int API_ID_GET_MESSAGE = 4;
    public static final int API_ID_GET_BUY_LIST = 5;
    public static final int API_ID_GET_KEYWORD = 6;
    public static final int API_ID_GET_BOOK_ID = 7;
    public static final int API_ID_GET_HOME_PAGE_DATA = 8;
    public static final int API_ID_GET_SERVICE = 9;

    /** 第三方平台参数 */
    //微信
    public static final String WEIXIN_APP_ID = "1";
    //QQ
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final int APP_ID = 0;

    /** 第三方平台id */
    public static final String THIRD_PARTY_ID_DEF = "-1";

    /** 一个小时的秒数 */
    public static final int ONE_HOUR_AT_SEC = 60 * 60;

    /** 一天的秒数 */
    public static final int STATISTIC_INTERVAL_TIME_AT_SEC = 24 * 60 * 60;

    /** 打开以后要超够多少次行为才发送 */
    public static final int STATISTIC_INTERVAL_COUNT = 99;

    //接口获取数据间隔 单位：毫秒
    public static final int API_INTERVAL = 60 * 60 * 1000;

    /** search跳转标记 */
    public static final int MORE_TYPE_BOOK = 0;
    public static final int MORE_TYPE_CATE = 1;
    public static final int MORE_TYPE_PARENT_CATE = 2;

    /** 免费类型 */
    public static final int FREE_TYPE_READ = 0;
    /**
     * Here free is 0, login 1 and buy 2, the same numbering MessageChargeType uses for free, login
     * and pay; CHARGE_FREE further down is 1, so a FREE_TYPE value is not interchangeable with a
     * CHARGE_ value.
     */
    public static final int FREE_TYPE_LOGIN = 1;
    public static final int FREE_TYPE_BUY = 2;

    /** 书籍禁止访问code */
    public static final int BOOK_INVALID_CODE = 4012;

    /** 无服务 */
    public static final int NO_SERVICE = 2;

    /** 收藏与未收藏 */
    public static final int COLL_NOT_COLL = 0;
    /**
     * Zero means not collected, so an int field never assigned reads as not collected.
     */
    public static final int COLL_COLL = 1;

    /** 付费的4种状态 */
    public static final int PAY_STATUS_OPEN = 0;//可以打开
    /**
     * Java sets an unassigned int field to 0, and in this class 0 is a real value in several sets,
     * such as PAY_STATUS_OPEN, FREE_TYPE_READ, MessageChargeType.FREE, BookType.PDF,
     * WifiState.NO_NETWORK, ERROR_CODE_SYS and DeleteDirResult.FAIL. An unset field therefore
     * reads as one of these states rather than as none. OPEN (0) and SUCCESS (2) both allow
     * opening, so a check for an openable item has to accept both.
     */
    public static final int PAY_STATUS_FAIL = 1;//支付失败
    public static final int PAY_STATUS_SUCCESS = 2;//支付成功，可以打开
    public static final int PAY_STATUS_CONFIRM = 3;//等待支付结果

    /** 书集类型 */
    public static final int SERIES_TYPE_OPTIONAL = 7;
    /**
     * The three series types are 7, 11 and 13, not a run, so they are matched by equality; no
     * order or range among them is implied.
     */
    public static final int SERIES_TYPE_URL = 11;
    public static final int SERIES_TYPE_CLOUD_OPTIONAL = 13;

    /* 下载状态 */
    public static abstract class SeriesBookDownStatus {
        /**等待*/
        public static final int WAIT = 0;
        /**开始*/
        public static final int START = 1;
        /**更新进度*/
        public static final int UPDATE_PROGRESS = 2;
        /**暂停*/
        public static final int STOP = 3;
        /**完成*/
        public static final int FINISH = 4;
    }

    /** wifi状态 */
    public static abstract class WifiState {
        /**断开*/
        public static final int NO_NETWORK = 0;
        /**不是wifi*/
        public static final int NO_WIFI = 1;
        /**wifi*/
        public static final int WIFI = 2;
    }

    /** 服务阅读类型 */
    public static abstract class ServiceReadType {
        /**参加*/
        public static final int JOIN = 1;
        /**阅读*/
        public static final int READ = -1;
    }

    /** 返回json错误类型 */
    public static abstract class ErrorMsg {
        /**已购买*/
        public static final int HAS_BUY = 4005;
    }

    /** 服务类型 */
    public static abstract class ServiceType {
        /**报名*/
        public static final int ENROLL = 1;
        /**商品*/
        public static final int GOODS = 2;
        /**考试*/
        public static final int EXAMINATION = 3;
        /**问卷*/
        public static final int QUESTION = 4;
        /**投票*/
        public static final int VOTE = 5;
    }

    //set token cmd
    public static abstract class SetTokenParam {
        /**
         * Strings, not ints, so they compare with equals; OS_ANDROID and DEVICE_TYPE_PAD hold the
         * same text, and only the field name tells which meaning is intended.
         */
        public static final String OS_ANDROID = "2";
        public static final String DEVICE_TYPE_PHONE  = "1";
        public static final String DEVICE_TYPE_PAD = "2";
    }

    /** 第三方登陆userType */
    public static abstract class UserType {
        public static final int USER_TYPE_USER = 1;
        public static final int USER_TYPE_GUEST = 2;
        public static final int USER_TYPE_QQ = 3;
        public static final int USER_TYPE_WEIXIN = 4;
    }

    /**
     * 系统消息 类型
     */
    public static abstract class MsgAccessoryType {
        /** 单册书 */
        public static final int BOOK = 1;
        /** 书集 */
        public static final int SERIES = 2;
        /** 跳转服务页 */
        public static final int SERVICE = 3;
        /** 跳转url */
        public static final int URL = 4;
        /** 普通消息 */
        public static final int NORMAL = 5;
    }

    /**
     * 系统消息 阅读权限
     */
    public static abstract class MessageChargeType {
        /** 免费 */
        public static final int FREE = 0;
        /** 登录阅读 */
        public static final int LOGIN = 1;
        /** 付费阅读 */
        public static final int PAY = 2;
        /** 激活阅读 */
        public static final int ACTIVATE = 3;
    }

    /**
     * 书籍类型
     */
    public static abstract class BookType {
        public static final int PDF = 0;
        public static final int EPUB = 1;
    }

    /**
     * 背景模糊参数
     */
    public static abstract class BlurBitmapParam {
        /**
         * The SINGLE_ pair below doubles RANGE from 4 to 8 and raises RADIUS from 30 to 40.
         */
        public static final int RANGE = 4;
        public static final int RADIUS = 30;

        //单应用背景模糊
        public static final int SINGLE_RANGE = 8;
        public static final int SINGLE_RADIUS = 40;


    }

    public static abstract class BannerBigRatio {
        public static final float PAD = 2.6034f;
        public static final float PAD_LAND = 2.6f;
        public static final float PHONE = 2.0f;
    }


    /** 消息状态 */
    public static final int MSG_STATUS_NOT_READ = 1;
    public static final int MSG_STATUS_READ = 2;

    /** 是否有消息 */
    public static final int NO_MESSAGE = 1;

    /** 是否有未支付 */
    public static final int NO_PURCHASE = 0;

    /** 登录状态 */
    public static final int LOGIN_STATUS_LOGIN = 1;
    /**
     * Login status is 1 or 2, so 0 means neither state.
     */
    public static final int LOGIN_STATUS_LOGOUT = 2;

    // 登录再次提示的dialog type
    public static final int DIALOG_TYPE_LOGIN = 0;
    public static final int DIALOG_TYPE_MOD_PASSWORD = 1;
    public static final int DIALOG_TYPE_PAY = 2;

    /** 系统错误 */
    public static final int ERROR_CODE_SYS = 0;
    /**
     * RESPONSE_STATUS_ERROR is Integer.MIN_VALUE, that is -2147483648, far from every status and
     * error number here (the largest is 4012), so it can't be mistaken for a real code; it also
     * differs from ERROR_CODE_SYS (0) and from RESPONSE_STATUS_SUCCESS (1).
     */
    public static final int RESPONSE_STATUS_SUCCESS = 1;
    public static final int RESPONSE_STATUS_ERROR = Integer.MIN_VALUE;

    /** 被踢 */
    public static final int STATUS_BEEN_KICKED = 1215;
    /**
     * Adjacent numbers with different names; neither equals RESPONSE_STATUS_SUCCESS or
     * BOOK_INVALID_CODE, so one status value can't match two of them.
     */
    public static final int STATUS_KICK_MEMBER = 1216;

    /** 第三方登录性别 */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /** 发现页等是否显示图书名字 */
    public static final int CHANNEL_NAME_HIDE = 1;
    public static final int CHANNEL_NAME_SHOW = 2;

    /** 付费时选择 */
    public static final int CHARGE_FREE = 1;
    public static final int CHARGE_MEMBER = 2;
    public static final int CHARGE_ALL_PAY = 3;

    /** 在售和不在售 */
    public static final int SELL_STATUS_SHOW = 1;
    public static final int SELL_STATUS_SELL = 2;

    /** 书籍包购买状态 */
    public static final int PAYED_NOT_PAYED = 1;
    /**
     * Numbered 1, 2 and 4 with no 3, while the pay-status set above uses 3 for its confirm state;
     * the sets differ, so a value from one must not be tested against names from the other.
     */
    public static final int PAYED_PAYED = 2;
    public static final int PAYED_CONFIRM = 4;

    /** 书籍包首页得channel位置 */
    public static final int CHANNEL_LOCATION_RECOMMEND = 1;
    /**
     * Channel positions run 1 to 5; 0 is not one of them.
     */
    public static final int CHANNEL_LOCATION_DISCOVER = 2;
    public static final int CHANNEL_LOCATION_CATEGORY = 3;
    public static final int CHANNEL_LOCATION_PERSONAL = 4;
    public static final int CHANNEL_LOCATION_HOME_PAGE = 5;

    /** bookShelf中书是书还是书集 */
    public static final int BS_ITEM_LOCATION_BSS = 1;
    public static final int BS_ITEM_LOCATION_BS = 2;

    /** bookshelf详情 bottom */
    public static final int BS_BOTTOM_TYPE_DOWNLOAD = 1;
    /**
     * Bottom types run 1 to 4; 0 is not one of them.
     */
    public static final int BS_BOTTOM_TYPE_LOGIN = 2;
    public static final int BS_BOTTOM_TYPE_BUY = 3;
    public static final int BS_BOTTOM_TYPE_DOWNLOADING = 4;

    /**
     * Both hold "-1", the same text as THIRD_PARTY_ID_DEF.
     */
    public static final String WEIBO_REDIRECT_URL = "-1";
    public static final String WEIBO_APP_KEY = "-1";

    /** fragment登录要执行的方法*/
    public static final int FLAG_WORKER_REGISTER_MODIFY_PASS = 44;//修改密码
    /**
     * FLAG_WORKER_ codes are grouped in tens by screen: 20s detail, 30s discover, 40s register,
     * 50s edit, 70s bookshelf, 80s personal, 90s search. Every FLAG_WORKER_ value in this class
     * differs from the others, so one switch over them has no clashing cases. In the register
     * group they are listed out of numeric order and 42 is unused.
     */
    public static final int FLAG_WORKER_REGISTER_CHANGE = 43;//修改手机号
    public static final int FLAG_WORKER_REGISTER_GET_CODE = 40;//获取验证码
    public static final int FLAG_WORKER_REGISTER_VERIFY = 41;//提交验证码
    public static final int FLAG_WORKER_REGISTER_BIND_PN = 45;//第三方登录绑定手机号

    /** fragment个人中心更换头像 */
    public static final int FLAG_WORKER_EDIT_UPLOAD = 50;
    public static final int FLAG_WORKER_EDIT_LOGOUT = 51;

    /** 个人中心类型*/
    public static final int FLAG_WORKER_PERSONAL_USER_INFO = 80;//获取个人信息
    public static final int FLAG_WORKER_PERSONAL_MESSAGE_MESSAGE = 81;//获取消息tag
    public static final int FLAG_WORKER_PERSONAL_BUY_LIST = 82;//获取购买列表
    public static final int FLAG_WORKER_PERSONAL_MESSAGE_PERSONAL = 83;//获取消息列表

    /** 搜索页类型*/
    public static final int FLAG_WORKER_SEARCH_GET_KEYWORD = 90;//获取关键词
    public static final int FLAG_WORKER_SEARCH_SEARCH = 91;//搜索关键词

    /** 书籍详情类型*/
    public static final int FLAG_WORKER_DETAIL_BOOK_INFO = 20;//获取书籍信息
    public static final int FLAG_WORKER_DETAIL_SERIES_INFO = 21;//获取书集信息
    public static final int FLAG_WORKER_DETAIL_ADD_COLL = 22;//添加删除收藏

    /** 书架页类型*/
    public static final int FLAG_WORKER_BS_BUY_LIST = 71;//获取购买列表
    public static final int FLAG_WORKER_BS_DEL_COLL = 72;//删除收藏
    public static final int FLAG_WORKER_BS_GET_BOOK_ID = 73;//获取书籍id

    /** 发现页类型*/
    public static final int FLAG_WORKER_DIS_INDEX = 30;//发现首页
    public static final int FLAG_WORKER_DIS_RANK_LIST = 31;//榜单列表

    /**
     * FAIL is 0, so an int result field that was never set reads as failure.
     */
    public abstract static class DeleteDirResult {
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
    }
}
