/*
 * Holds the string tags under which dialog fragments are added to and found again in a
 * FragmentManager. VVPBaseActivity and VVPNoWifiActivity look up the LOGIN_DIALOG, PAY,
 * KICK_MEMBER and NOT_WIFI tags after the activity is recreated, so they can reattach their
 * callbacks to dialogs that were restored.
 */
package com.bravano.vvportal.constants;

/**
 * Each value should stay distinct, because findFragmentByTag returns just one fragment for a given
 * tag.
 */
public final class FragmentTag {
    public static final String DATA_HOLDER = "frag_tag_data_holder";
    public static final String BEEN_KICK = "frag_tag_been_kick";
    public static final String KICK_MEMBER = "frag_tag_kick_member";
    public static final String SERIES_DIALOG = "frag_tag_series_dialog";
    public static final String REGISTER_ONE = "frag_tag_register_one";
    public static final String REGISTER_TWO = "frag_tag_register_two";
    public static final String REGISTER_RESULT = "frag_tag_register_result";
    public static final String LOGIN = "frag_tag_login";
    public static final String NOT_WIFI = "frag_tag_not_wifi";
    public static final String PAY = "frag_tag_pay";
    public static final String PAY_CONFIRM = "frag_tag_pay_confirm";
    public static final String PAY_PROGRESS = "frag_tag_pay_progress";
    public static final String LOGOUT = "frag_logout";
    public static final String MAIN_LOGIN = "frag_tag_main_login";
    public static final String LOGIN_DIALOG = "frag_tag_login_dialog";
}
