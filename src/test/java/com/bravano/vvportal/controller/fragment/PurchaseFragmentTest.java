/*
 * Records two purchases for the data file's account directly on the server, logs in through the
 * personal page, and checks that the purchase page lists both books by name. names collects the
 * book names of the rows the list has laid out and skips rows without a name view. That lets
 * waitUntil keep polling until the server's answer has filled the list.
 */
package com.bravano.vvportal.controller.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The purchases of the logged-in user. */
public class PurchaseFragmentTest extends PersonalTestBase {

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_purchase_book_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** What the user bought, by any device, is listed by name. */
    @Test
    public void listsWhatTheUserBought() {
        // The purchases are added under the account's server id before logging in, as if bought on
        // another device, so the list fetched after log-in already has them.
        int user = server.userId(ACCOUNT);
        server.addPurchase(user, 1, 103);
        server.addPurchase(user, 2, 201);
        openPersonalLoggedIn();
        tapPersonal(R.id.btn_personal_purchase);
        final RecyclerView list = (RecyclerView) ((ViewGroup) page(PersonalFragment.TAG_FRAG_PURCHASE).getView()
                .findViewById(R.id.ptr_purchase)).getChildAt(0);
        waitUntil("two purchases", () -> names(list).size() == 2);
        List<String> names = names(list);
        // The names are sorted before comparing, since the test does not fix the list's order.
        Collections.sort(names);
        assertEquals("[Harbour and Road, Stars Over the Valley]", names.toString());
    }
}
