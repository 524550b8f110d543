/*
 * Drives the personal page of the running app by tapping it, as a guest or after logging in
 * through the login dialog, and checks what it shows against the server's data and the device's
 * files. Each test starts the app through openPersonal or openPersonalLoggedIn from the base
 * class. It then finds sub-pages by their tags in the personal page's child fragment manager, and
 * uses waitUntil wherever the answer comes from the server or a background task. The cases cover
 * the header and unread badge across log-in and log-out, the opening of every sub-page, the cache
 * size and its clearing, and the bundled agreement and about pages.
 */
package com.bravano.vvportal.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.FileTool;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The personal page's header and badge, its sub-pages, the cache and the about pages. */
public class PersonalFragmentTest extends PersonalTestBase {

    /**
     * Looks up a view of the personal page itself, not of a sub-page, so the personal page must
     * already be open or personal() fails the test.
     */
    private TextView textView(int id) {
        return personal().getView().findViewById(id);
    }

    /**
     * The unread badge counts the server's messages of the member shown: the guest's, once
     * logged in the member's own as well, after logging out the guest's again. The header shows
     * the server's nickname.
     */
    @Test
    public void headerAndBadgeFollowTheServer() throws Exception {
        // The message goes to user 1001 only. The guest's badge therefore stays at 5, while the
        // member logged in below also sees this one, so their badge reads 6.
        addMessage(1001, 5, "For you", "A message to the data file's user alone.");
        openPersonal();
        waitUntil("the guest's badge", () -> "5".equals(textView(R.id.tv_personal_message_count).getText().toString()));

        logInFromPersonalPage();
        // the nickname is changed on the server, as from another session of this device
        post("saveUserInfo", me() + "&nickname=Night+Owl");
        // Leaving for the bookshelf and coming back shows the personal page again, which is how
        // this test makes it show the server's new nickname and the member's count.
        tap(home.findViewById(R.id.btn_bookshelf));
        tap(home.findViewById(R.id.btn_personal));
        waitUntil("the new nickname", () -> "Night Owl".equals(textView(R.id.tv_personal_account).getText().toString()));
        waitUntil("the member's badge", () -> "6".equals(textView(R.id.tv_personal_message_count).getText().toString()));

        // After logging out the page follows the guest again, whose count leaves out the member's
        // own message.
        logOut(home);
        waitUntil("the guest's badge again", () -> "5".equals(textView(R.id.tv_personal_message_count).getText().toString()));
    }

    /** Each button of the personal page opens its sub-page under its title. */
    @Test
    public void eachButtonOpensItsPage() {
        openPersonalLoggedIn();
        // The three arrays are parallel: index i pairs a button with the tag of the page it opens
        // and the title string shown for it. A new sub-page needs an entry at the same index in
        // each array.
        int[] buttons = {R.id.btn_personal_purchase, R.id.btn_personal_message, R.id.btn_personal_activate,
                R.id.btn_personal_service, R.id.btn_personal_setting_phone, R.id.btn_personal_edit_info};
        String[] tags = {PersonalFragment.TAG_FRAG_PURCHASE, PersonalFragment.TAG_FRAG_MESSAGE, PersonalFragment.TAG_FRAG_ACTIVATE,
                PersonalFragment.TAG_FRAG_SERVICE, PersonalFragment.TAG_FRAG_SETTING, PersonalFragment.TAG_FRAG_EDIT_INFO};
        int[] titles = {R.string.personal_title_purchase, R.string.personal_title_message, R.string.personal_title_activate,
                R.string.personal_title_service, R.string.personal_title_setting, R.string.personal_title_edit_info};
        for (int i = 0; i < buttons.length; i++) {
            tapPersonal(buttons[i]);
            assertTrue(page(tags[i]).isVisible());
            assertEquals(home.getString(titles[i]), textView(R.id.tv_personal_title_phone).getText().toString());
            // The return button pops the sub-page, and the empty back stack confirms it. Without
            // that pop, the next page would stack on this one and the title check could read the
            // wrong page.
            tapPersonal(R.id.btn_personal_return_phone);
            assertEquals(0, personal().getChildFragmentManager().getBackStackEntryCount());
        }
    }

    /** Settings show the size of the downloaded books; clearing the cache deletes them. */
    @Test
    public void clearCacheDeletesTheBooks() throws Exception {
        openPersonal();
        // The file is 1024 * 1024 bytes under book 7's folder, and it must show as 1.00M. The
        // settings size therefore counts megabytes of 1048576 bytes with two decimals; units of
        // 1000000 would give 1.05M.
        File book = new File(FileTool.getBookDir(), "7/page.pdf");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(new byte[1024 * 1024]);
        }
        tapPersonal(R.id.btn_personal_setting_phone);
        final View setting = page(PersonalFragment.TAG_FRAG_SETTING).getView();
        final TextView size = (TextView) setting.findViewById(R.id.tv_setting_cache_size);
        waitUntil("the cache size", () -> "1.00M".equals(size.getText().toString()));

        tap(setting.findViewById(R.id.rl_setting_clear_cache));
        // The confirm dialog is a child of the personal page under its own tag, and only its
        // positive button starts the deletion.
        VVPAlertDialog dialog = page(PersonalFragment.TAG_FRAG_CLEAR_CACHE);
        tap(dialog.getView().findViewById(R.id.alert_dialog_btn_pos));
        waitUntil("the books deleted", () -> !book.exists());
        // The label is read only after the file is gone, and by then it must already show the
        // emptied cache.
        assertEquals("0.00M", size.getText().toString());
    }

    /** The agreement and about-us pages show the app's own pages; back returns to settings. */
    @Test
    public void agreementAndAboutUsShowTheBundledPages() {
        openPersonal();
        tapPersonal(R.id.btn_personal_setting_phone);
        View setting = page(PersonalFragment.TAG_FRAG_SETTING).getView();

        tap(setting.findViewById(R.id.btn_setting_agreement));
        // The agreement and about-us pages share the same WebView id, so only the loaded asset URL
        // tells them apart.
        WebView web = (WebView) page(PersonalFragment.TAG_FRAG_AGREEMENT).getView().findViewById(R.id.webview_about_us);
        assertEquals("file:///android_asset/about/agreement.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(home.getString(R.string.setting_agreement), textView(R.id.tv_personal_title_phone).getText().toString());

        // Return from the agreement page lands on settings again, which the restored settings
        // title confirms before about-us is opened from the same settings view.
        tapPersonal(R.id.btn_personal_return_phone);
        assertEquals(home.getString(R.string.personal_title_setting), textView(R.id.tv_personal_title_phone).getText().toString());
        tap(setting.findViewById(R.id.btn_setting_about_us));
        web = (WebView) page(PersonalFragment.TAG_FRAG_ABOUT_US).getView().findViewById(R.id.webview_about_us);
        assertEquals("file:///android_asset/about/about_us.html", shadowOf(web).getLastLoadedUrl());
        // The URL check alone would pass even if the file did not exist, so the asset itself is
        // read to prove it ships with the app and has content.
        assertFalse(readAsset("about/about_us.html").isEmpty());
    }

    /**
     * Reads a bundled asset as UTF-8 text. Any IOException, such as for an asset that is not
     * there, becomes an AssertionError so the test fails without a checked exception.
     */
    private static String readAsset(String name) {
        try (java.io.InputStream in = MyApplication.instance.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
