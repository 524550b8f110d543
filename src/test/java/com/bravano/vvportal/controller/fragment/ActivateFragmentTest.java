/*
 * Redeems activation codes on the personal page's activate view and checks both the on-screen
 * answer and the server's purchase records. The server is seeded with a code tied to two numbers,
 * the same pair that hasPurchase and addPurchase take after the member id. Success turns the
 * personal page to the purchase list and shows a toast. Each refusal instead shows its message in
 * the activate view's alert block.
 */
package com.bravano.vvportal.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

import org.junit.Test;

/** Redeeming an activation code, and the codes the server refuses. */
public class ActivateFragmentTest extends PersonalTestBase {

    /**
     * Opens the activate page from the personal menu, types the code and commits; it returns the
     * page so callers can read its alert, and needs the personal page opened first.
     */
    private View redeem(String code) {
        tapPersonal(R.id.btn_personal_activate);
        View page = page(PersonalFragment.TAG_FRAG_ACTIVATE).getView();
        ((EditText) page.findViewById(R.id.et_activate)).setText(code);
        tap(page.findViewById(R.id.btn_activate_commit));
        return page;
    }

    /**
     * isShown is true only when the alert and all its ancestors are visible, so the wait ends once
     * the whole block is on screen.
     */
    private static String alertOnceShown(final View page) {
        waitUntil("the alert", () -> page.findViewById(R.id.rl_activate_alert).isShown());
        return ((TextView) page.findViewById(R.id.tv_activate_alert)).getText().toString();
    }

    /** A valid code buys the series, and the page turns to the purchases, which list it. */
    @Test
    public void validCodeBuysTheItem() {
        server.addActivationCode("NATURE-202", 2, 202);
        openPersonalLoggedIn();
        redeem("NATURE-202");
        // Success is first seen as the purchase fragment appearing in the personal page's child
        // manager; the toast and the page title are checked after that.
        waitUntil("the purchases", () -> personal().getChildFragmentManager().findFragmentByTag(PersonalFragment.TAG_FRAG_PURCHASE) != null);
        assertEquals(home.getString(R.string.activate_success), toast());
        assertEquals(home.getString(R.string.personal_title_purchase),
                ((TextView) personal().getView().findViewById(R.id.tv_personal_title_phone)).getText().toString());
        // ptr_purchase wraps the list, and the RecyclerView is its first child.
        final RecyclerView list = (RecyclerView) ((ViewGroup) page(PersonalFragment.TAG_FRAG_PURCHASE).getView()
                .findViewById(R.id.ptr_purchase)).getChildAt(0);
        // Rows arrive from the server, so the wait polls until a first row exists, has a name view
        // and reads Nature Notes.
        waitUntil("the series listed", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.tv_purchase_book_name) != null
                && "Nature Notes".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_purchase_book_name)).getText().toString()));
        assertTrue(server.hasPurchase(MyApplication.instance.member.id, 2, 202));
    }

    /** A code the server does not know is refused, and nothing is bought. */
    @Test
    public void wrongCodeIsRefused() {
        server.addActivationCode("NATURE-202", 2, 202);
        openPersonal();
        // NATURE-203 differs from the seeded NATURE-202 by one digit, so the server does not know
        // it.
        View page = redeem("NATURE-203");
        assertEquals(home.getString(R.string.activate_code_error), alertOnceShown(page));
        assertFalse(server.hasPurchase(MyApplication.instance.member.id, 2, 202));
    }

    /** An empty code is refused on the device. */
    @Test
    public void emptyCodeIsRefused() {
        openPersonal();
        View page = redeem("");
        // activate_code_empty, not the server's activate_code_error, marks the refusal as made on
        // the device.
        assertEquals(home.getString(R.string.activate_code_empty), alertOnceShown(page));
    }

    /** A code for an item the user already owns is refused as a second purchase. */
    @Test
    public void codeForAnOwnedItemIsRefused() {
        server.addActivationCode("STARS-103", 1, 103);
        openPersonal();
        // The purchase is added after openPersonal, once member.id is available, so the code's
        // item is already owned when it is redeemed.
        server.addPurchase(MyApplication.instance.member.id, 1, 103);
        View page = redeem("STARS-103");
        assertEquals(home.getString(R.string.pay_duplicate), alertOnceShown(page));
    }
}
