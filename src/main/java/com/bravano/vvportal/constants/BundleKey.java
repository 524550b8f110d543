/*
 * Holds only string keys, each a public static final constant whose value begins with bundle_key_,
 * and no logic or state. A value stored under one of these keys is found again only by the same
 * string, so writer and reader should both use the constant.
 */
package com.bravano.vvportal.constants;

/**
 * Final, so it can't be subclassed; with no constructor declared, Java still gives it a public
 * default one, though nothing here needs an instance.
 */
public final class BundleKey {

    /**
     * All nineteen values differ from one another, so no two of these keys name the same entry.
     */
    public static final String NO_WIFI_DIALOG_SHOW                 = "bundle_key_no_wifi_dialog_show";
    public static final String APP_INFO                            = "bundle_key_app_info";
    public static final String SERVICE_URL                         = "bundle_key_service_url";
    public static final String ITEM_ID                             = "bundle_key_item_id";
    public static final String ITEM_TYPE                           = "bundle_key_item_key";
    public static final String WHETHER_GET_DB_DATA                 = "bundle_key_whether_get_db_data";
    public static final String WHETHER_CLEAR_PAGER_POSITION_ARRAY  = "bundle_key_whether_clear_pager_position_array";
    public static final String SINGLE_PAGER_POSITION               = "bundle_key_single_pager_position";
    public static final String SERVICE_READ_JOIN_PAGE              = "bundle_key_service_read_join_page";
    public static final String API_RESULT                          = "bundle_key_api_result";
    public static final String SERVICE_TYPE                        = "bundle_key_service_type";
    public static final String SERVICE_ID                          = "bundle_key_service_id";
    public static final String RV_POSITION                         = "bundle_key_rv_position";
    public static final String RESET_RV_POSITION                   = "bundle_key_reset_rv_position";
    public static final String WHETHER_SCROLL_RV                   = "bundle_key_whether_scroll_rv";
    public static final String ACTIVITY_TYPE                       = "bundle_key_activity_type";
    public static final String MARKET_FLAG                         = "bundle_key_market_flag";
    public static final String VVP_SHELF_CUR_PAGE                  = "bundle_key_vvp_shelf_cur_page";
    public static final String MEMBER                              = "bundle_key_member";

}
