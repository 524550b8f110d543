package com.bravano.vvportal.controller.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.AlipayAnswers;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.dialog.login.LoginSteps;
import com.bravano.vvportal.database.dao.PayDAO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The pay dialog: price check, Alipay order, the stand-in's answer, login as a guest, settle at start. */
public class PayFragmentTest extends LoginSteps {

    private static final String BOOK = "Stars Over the Valley";
    private static final int BOOK_ID = 103;

    @After
    public void alipayUnpaidAgain() {
        AlipayAnswers.unpaid();
    }

    /** The dialog shows the server's price; the stand-in as it is leaves the book unpaid. */
    @Test
    public void payEndsUnpaidWithTheStandIn() throws Exception {
        Activity home = loggedInAtDetail("13900000021");
        PayFragment pay = openPay(home);
        assertEquals(text(R.string.rmb) + "6.0", textOf(pay, R.id.tv_pay_item_price));
        assertEquals(text(R.string.pay_btn_pay), textOf(pay, R.id.tv_pay_login_member_buy));
        tap(pay, R.id.tv_pay_login_member_buy);
        waitUntil("the fail toast", () -> text(R.string.alipay_fail).equals(lastPayToast()));
        int user = MyApplication.instance.member.id;
        assertFalse(server.hasPurchase(user, 1, BOOK_ID));
        assertFalse(PayDAO.getInstance().hasErrorPayOrder(user));

        tap(pay, R.id.btn_pay_dismiss_dialog);
        waitUntil("the pay dialog closed", () -> home.getFragmentManager().findFragmentByTag("frag_tag_pay") == null);
        assertEquals(text(R.string.book_detail_buy), detailButton(home).getText().toString());
    }

    /** When the stand-in answers paid, the app reports the order (alipaySuccess) and the detail unlocks. */
    @Test
    public void paidBookUnlocksInItsDetail() {
        Activity home = loggedInAtDetail("13900000022");
        AlipayAnswers.paid();
        tap(openPay(home), R.id.tv_pay_login_member_buy);
        waitUntil("the pay dialog closed", () -> home.getFragmentManager().findFragmentByTag("frag_tag_pay") == null);
        waitUntil("the purchase on the server", () -> server.hasPurchase(MyApplication.instance.member.id, 1, BOOK_ID));
        assertEquals(text(R.string.alipay_success), lastPayToast());
        assertEquals(text(R.string.read), detailButton(home).getText().toString());
    }

    /** A book the user bought meanwhile (alipay answers payed 2) is not paid again: the dialog says so and closes. */
    @Test
    public void boughtBookIsNotPaidTwice() {
        Activity home = loggedInAtDetail("13900000025");
        server.addPurchase(MyApplication.instance.member.id, 1, BOOK_ID);
        tap(openPay(home), R.id.tv_pay_login_member_buy);
        waitUntil("the pay dialog closed", () -> home.getFragmentManager().findFragmentByTag("frag_tag_pay") == null);
        assertEquals(text(R.string.pay_duplicate), lastPayToast());
        assertEquals(text(R.string.read), detailButton(home).getText().toString());
    }

    /** The price check: a book the server no longer sells (now free) gets no pay dialog. */
    @Test
    @SuppressWarnings("unchecked")
    public void bookNoLongerSoldGetsNoPayDialog() {
        Activity home = loggedInAtDetail("13900000026");
        for (Map<String, Object> b : (List<Map<String, Object>>) server.data().get("books")) {
            if (((Number) b.get("id")).intValue() == BOOK_ID) {
                b.put("charge", 1);
            }
        }
        tap(detailButton(home));
        waitUntil("the toast", () -> text(R.string.pay_goods_error).equals(lastToast()));
        waitUntil("no pay dialog", () -> home.getFragmentManager().findFragmentByTag("frag_tag_pay") == null);
    }

    /** A guest's pay dialog offers login; the tap closes it and opens the login dialog. */
    @Test
    public void guestLogsInFromThePayDialog() {
        server.addUser("13900000023", "secret1");
        Activity home = startApp();
        openDetail(home);
        PayFragment pay = openPay(home);
        assertEquals(text(R.string.login_login), textOf(pay, R.id.tv_pay_login_member_buy));
        assertEquals(View.VISIBLE, pay.getView().findViewById(R.id.tv_pay_guest_buy).getVisibility());
        tap(pay, R.id.tv_pay_login_member_buy);
        logIn(openAccountLogin(loginDialog(home)), "13900000023", "secret1");
        waitLoginDialogClosed(home);
        assertNull(home.getFragmentManager().findFragmentByTag("frag_tag_pay"));
        assertEquals(server.userId("13900000023"), MyApplication.instance.member.id);
        assertEquals(text(R.string.book_detail_buy), detailButton(home).getText().toString());
    }

    /**
     * A payment left "being confirmed" (8000) shows the confirm dialog and stays an open
     * order; once the server has the purchase, the next start settles it (consumptionRecord).
     */
    @Test
    public void unsettledOrderIsSettledAtStart() throws Exception {
        Activity home = loggedInAtDetail("13900000024");
        int user = MyApplication.instance.member.id;
        AlipayAnswers.pending();
        tap(openPay(home), R.id.tv_pay_login_member_buy);
        waitUntil("the confirm dialog", () -> home.getFragmentManager().findFragmentByTag("frag_tag_pay_confirm") != null);
        assertTrue(PayDAO.getInstance().hasErrorPayOrder(user));

        // Alipay tells the server of the payment (its notify), not the app.
        server.addPurchase(user, 1, BOOK_ID);
        startApp();
        waitUntil("the order settled", () -> !PayDAO.getInstance().hasErrorPayOrder(user));
        assertTrue(PayDAO.getInstance().purchaseIsExist(BOOK_ID, 1, user));
    }

    /** A new account logs in from the personal page and opens the book's detail from the featured page. */
    private static Activity loggedInAtDetail(String phone) {
        server.addUser(phone, "secret1");
        Activity home = startApp();
        logIn(openAccountLogin(openLoginFromPersonalPage(home)), phone, "secret1");
        waitLoginDialogClosed(home);
        tap(home.findViewById(R.id.btn_recommend));
        openDetail(home);
        return home;
    }

    /** Taps the book on the featured page and waits for its detail's buy button. */
    private static void openDetail(Activity home) {
        waitUntil(BOOK + " on the featured page", () -> findText(home.getWindow().getDecorView(), BOOK) != null);
        View v = findText(home.getWindow().getDecorView(), BOOK);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        tap(v);
        waitUntil("the buy button", () -> detailButton(home) != null
                && text(R.string.book_detail_buy).equals(detailButton(home).getText().toString()));
    }

    private static PayFragment openPay(Activity home) {
        tap(detailButton(home));
        waitUntil("the pay dialog", () -> {
            PayFragment f = (PayFragment) home.getFragmentManager().findFragmentByTag("frag_tag_pay");
            return f != null && f.getView() != null && f.getView().getVisibility() == View.VISIBLE
                    && textOf(f, R.id.tv_pay_item_price).length() > 0;
        });
        return (PayFragment) home.getFragmentManager().findFragmentByTag("frag_tag_pay");
    }

    private static TextView detailButton(Activity home) {
        return (TextView) home.findViewById(R.id.btn_book_detail_free);
    }

    /** The text of the app's pay toast (a toast with its own view). */
    private static String lastPayToast() {
        Toast t = ShadowToast.getLatestToast();
        View v = t == null ? null : t.getView();
        TextView tv = v == null ? null : (TextView) v.findViewById(R.id.tv_toast);
        return tv == null ? null : tv.getText().toString();
    }
}
