/*
 * Holds action strings for in-app local broadcasts, sent and received through BroadcastTool.
 * VVPNoWifiActivity registers for ACTION_NET_CONNECTION_NO_WIFI and BOOK_INVALID to show the
 * mobile-network dialog or the invalid-book toast.
 */
package com.bravano.vvportal.constants;

public final class LocalBroadAction {
    /**
     * IntentFilter.addAction matches by exact string, so a sender and its receivers must use the
     * same constant. Renaming the value on one side only would silently stop delivery.
     */
    public static final String ACTION_NET_CONNECTION_NO_WIFI = "action_net_connection_no_wifi";

    /**
     * VVPNoWifiActivity answers this action with a toast, not a dialog.
     */
    public static final String BOOK_INVALID = "book_invalid";

    public static final String GET_SERVICE_SUCCESS = "get_service_success";
    public static final String GET_SERVICE_FAIL = "get_service_fail";
    public static final String ACTIVATE_SUCCESS = "activate_success";
    public static final String ACTIVATE_FAIL = "activate_fail";
    public static final String PERSONAL_SWITCH_TO_PURCHASE = "personal_switch_to_purchase";

    public static final String UPDATE_ITEM_SUCCESS = "update_item_success";
    public static final String UPDATE_NOT_EXIST_ITEM_SUCCESS = "update_not_exist_item_success";
    public static final String UPDATE_ITEM_LIST_SUCCESS = "update_item_list_success";

    public static final String QUIT_SERVICE_ACTIVITY = "quit_service_activity";

    public static final String QUIT_VIEWER = "quit_viewer";

    public static final String APP_INIT_TOKEN_SUCCESS = "app_init_token_success";
    public static final String APP_INIT_MEMBER_SUCCESS = "app_init_member_success";
    public static final String APP_INIT_SERVER_FAIL = "app_init_server_fail";
    public static final String APP_INIT_NET_FAIL = "app_init_net_fail";
}
