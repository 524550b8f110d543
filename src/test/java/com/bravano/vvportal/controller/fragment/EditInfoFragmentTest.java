/*
 * Exercises the profile editor reached from a logged-in personal page and checks each change both
 * on screen and on the server. On screen means the editor and the personal header; on the server
 * means a named request sent with post, whose reply is read as text. Each edit opens a child
 * fragment by tag, fills it and taps its commit button or title view, and waits cover the round
 * trip before the server is queried. Password checks log in again with the MD5 of the password and
 * the app's token, and the logout check reuses the member parameters captured beforehand.
 */
package com.bravano.vvportal.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.tools.VVPMD5;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

/** The profile page, its dialogs, the password and logout. */
public class EditInfoFragmentTest extends PersonalTestBase {

    /**
     * Logs in, opens the edit-info page from the personal menu and returns its view; every test
     * starts here.
     */
    private View editInfo() {
        openPersonalLoggedIn();
        tapPersonal(R.id.btn_personal_edit_info);
        return page(PersonalFragment.TAG_FRAG_EDIT_INFO).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Types the new password into both the new and confirm fields, so only the old password can
     * cause a refusal, then commits and returns the dialog view for reading its alerts.
     */
    private View changePassword(String old, String pwd) {
        View edit = editInfo();
        tap(edit.findViewById(R.id.btn_edit_info_modify_password));
        View dialog = page(PersonalFragment.TAG_FRAG_MOD_PASSWORD).getView();
        ((EditText) dialog.findViewById(R.id.et_modify_old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.et_modify_password_password)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.et_modify_password_confirm_password)).setText(pwd);
        tap(dialog.findViewById(R.id.btn_modify_password_commit));
        return dialog;
    }

    /** The new password is set on the server and the page returns to the profile. */
    @Test
    public void changePassword() {
        changePassword(PASSWORD, "654321");
        // Success is the error_text_1123 toast, then the password dialog leaving the personal
        // page's child manager.
        waitUntil("the change", () -> home.getString(R.string.error_text_1123).equals(toast()));
        waitUntil("back on the profile", () -> personal().getChildFragmentManager().findFragmentByTag(PersonalFragment.TAG_FRAG_MOD_PASSWORD) == null);
        assertEquals(home.getString(R.string.personal_title_edit_info), text(personal().getView(), R.id.tv_personal_title_phone));
        // A single back-stack entry remains, the edit-info page the dialog was opened from.
        assertEquals(1, personal().getChildFragmentManager().getBackStackEntryCount());
        // A fresh login with the new password's MD5 answers status 1, so the server stored the
        // change.
        assertTrue(post("login", "account=" + ACCOUNT + "&password=" + VVPMD5.md5("654321") + "&token="
                + MyApplication.instance.appInfo.appToken).contains("\"status\":1,"));
    }

    /**
     * A wrong current password is refused by the server and shown at the field; the alert goes
     * after a while, also when the new password's alert comes up meanwhile.
     */
    @Test
    public void wrongOldPasswordIsShown() {
        // 111111 is not the account's password, so the server refuses the change.
        final View dialog = changePassword("111111", "654321");
        waitUntil("the alert", () -> dialog.findViewById(R.id.tv_mod_alert).isShown());
        assertEquals(home.getString(R.string.error_text_1107), text(dialog, R.id.tv_mod_alert));
        // The old password still logs in, so nothing was changed on the server.
        assertTrue(post("login", "account=" + ACCOUNT + "&password=" + VVPMD5.md5(PASSWORD) + "&token="
                + MyApplication.instance.appInfo.appToken).contains("\"status\":1,"));
        ((EditText) dialog.findViewById(R.id.et_modify_password_confirm_password)).setText("654322");
        tap(dialog.findViewById(R.id.btn_modify_password_commit));
        assertTrue(dialog.findViewById(R.id.tv_new_alert).isShown());
        // The server's alert still has to disappear on its own timer while the device's alert is
        // up.
        waitUntil("the first alert to go", () -> !dialog.findViewById(R.id.tv_mod_alert).isShown());
    }

    /** The nickname is saved on the server and shown in the header and the profile. */
    @Test
    public void changeNickname() {
        final View edit = editInfo();
        tap(edit.findViewById(R.id.rl_edit_info_nick_name));
        View dialog = page(PersonalFragment.TAG_FRAG_MOD_NICK_NAME).getView();
        ((EditText) dialog.findViewById(R.id.et_modify_nick_name)).setText("NightOwl");
        tap(dialog.findViewById(R.id.btn_modify_nick_name_commit));
        // The personal header updates only after the server answers, so the wait is on the header
        // and the editor row is checked after it.
        waitUntil("the new nickname", () -> "NightOwl".equals(text(personal().getView(), R.id.tv_personal_account)));
        assertEquals("NightOwl", text(edit, R.id.tv_edit_info_nick_name));
        // getUserInfo confirms that the server holds the new nickname.
        assertTrue(post("getUserInfo", me()).contains("\"user_nickname\":\"NightOwl\""));
    }

    /** A nickname with a space is refused before anything is sent. */
    @Test
    public void nicknameWithSpaceIsRefused() {
        View edit = editInfo();
        tap(edit.findViewById(R.id.rl_edit_info_nick_name));
        View dialog = page(PersonalFragment.TAG_FRAG_MOD_NICK_NAME).getView();
        ((EditText) dialog.findViewById(R.id.et_modify_nick_name)).setText("Night Owl ");
        tap(dialog.findViewById(R.id.btn_modify_nick_name_commit));
        assertEquals(home.getString(R.string.error_text_nick_empty), toast());
        // The server still holds the earlier nickname, Demo Reader, so no request went out.
        assertTrue(post("getUserInfo", me()).contains("\"user_nickname\":\"Demo Reader\""));
    }

    /** A photo taken with the camera is uploaded as the avatar and shown from the server. */
    @Test
    public void changeAvatarFromCamera() throws Exception {
        View edit = editInfo();
        tap(edit.findViewById(R.id.rl_edit_info_head));
        // The avatar choices live in a child fragment of the edit-info page, tagged
        // frag_edit_info_header.
        Fragment header = page(PersonalFragment.TAG_FRAG_EDIT_INFO).getChildFragmentManager().findFragmentByTag("frag_edit_info_header");
        tap(header.getView().findViewById(R.id.btn_head_dialog_camera));

        // The camera is started for a result; the test answers it with a 40x30 red bitmap under
        // the data extra.
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        final NetworkImageView head = (NetworkImageView) edit.findViewById(R.id.iv_edit_info_head);
        // The upload is done once the avatar's URL points under USER_LOGO_URL, and the personal
        // header shows the same URL.
        waitUntil("the uploaded avatar", () -> head.getImageURL() != null && head.getImageURL().startsWith(Const.USER_LOGO_URL));
        assertEquals(head.getImageURL(), ((NetworkImageView) personal().getView().findViewById(R.id.iv_personal_user_head)).getImageURL());
        // Fetching that URL returns bytes, so the server stored the image.
        try (InputStream in = new URL(head.getImageURL()).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    /** Birthday, gender and province are picked in their dialogs and saved on the server. */
    @Test
    public void pickBirthdayGenderAndProvince() {
        final View edit = editInfo();
        final Fragment editFrag = page(PersonalFragment.TAG_FRAG_EDIT_INFO);

        tap(edit.findViewById(R.id.rl_edit_info_birthday));
        View date = editFrag.getChildFragmentManager().findFragmentByTag("frag_edit_info_date").getView();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(2001, 4, 20);
        // The picker's title view acts as its confirm button, as in the gender and province
        // pickers below.
        tap(date.findViewById(R.id.tv_date_picker_title));
        waitUntil("the birthday", () -> "2001-05-20".equals(text(edit, R.id.tv_edit_info_birthday)));

        tap(edit.findViewById(R.id.rl_edit_info_gender));
        View gender = editFrag.getChildFragmentManager().findFragmentByTag("frag_edit_info_gender").getView();
        tap(gender.findViewById(R.id.gender_female));
        tap(gender.findViewById(R.id.tv_gender_picker_title));
        waitUntil("the gender", () -> home.getString(R.string.gender_female).equals(text(edit, R.id.tv_edit_info_gender)));

        tap(edit.findViewById(R.id.rl_edit_info_province));
        View province = editFrag.getChildFragmentManager().findFragmentByTag("frag_edit_info_province").getView();
        RecyclerView rv = (RecyclerView) province.findViewById(R.id.rv_province_picker);
        // The row at adapter position 2 is Hebei, and the picker shows it before it is confirmed.
        tap(rv.findViewHolderForAdapterPosition(2).itemView);
        assertEquals("Hebei", text(province, R.id.tv_province_picker_province));
        tap(province.findViewById(R.id.tv_province_picker_title));
        waitUntil("the province", () -> "Hebei".equals(text(edit, R.id.tv_edit_info_province)));

        String user = post("getUserInfo", me());
        // Female is stored as user_sex 2, and Hebei, picked at position 2, as user_province_id 3.
        assertTrue(user, user.contains("\"user_sex\":2") && user.contains("\"user_province_id\":3"));
    }

    /** Logging out ends the session on the server and turns the page back to a guest's. */
    @Test
    public void logout() {
        View edit = editInfo();
        // The parameters are taken while still logged in, so the later query asks with the session
        // that logout should end.
        String me = me();
        tap(edit.findViewById(R.id.btn_edit_info_logout));
        Fragment dialog = page(PersonalFragment.TAG_FRAG_EDIT_INFO).getChildFragmentManager().findFragmentByTag(FragmentTag.LOGOUT);
        tap(dialog.getView().findViewById(R.id.alert_dialog_btn_pos));
        // member.type 2 is what the app sets once it has switched to a guest.
        waitUntil("logged out", () -> MyApplication.instance.member.type == 2);
        waitUntil("the guest page", () -> personal().getView().findViewById(R.id.btn_personal_login).isShown());
        assertEquals(home.getString(R.string.user_name_guest), text(personal().getView(), R.id.tv_personal_account));
        // The ended session's query now answers with status 1215.
        assertTrue(post("getUserInfo", me).contains("\"status\":1215"));
    }
}
