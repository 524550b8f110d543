package com.bravano.vvportal.tools;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * Text helpers: null-safe TextView text, JSON string clean-up, the password rule, and the price
 * labels and buy/read button backgrounds of the store screens.
 */
public final class TextTool {

    /** 6 to 16 letters or digits */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    private TextTool() {
    }

    /**
     * Sets text on tv. null, and the "null" that JSON optString gives for a null value, show as
     * empty text. A null view is ignored.
     */
    public static void setText(TextView tv, CharSequence text) {
        if (tv == null) return;
        if (text == null || "null".equals(text.toString())) {
            tv.setText("");
        } else {
            tv.setText(text);
        }
    }

    /**
     * Returns "" for null, empty or "null" (JSON null read with optString), else str unchanged.
     */
    public static String checkStrEmpty(String str) {
        if (TextUtils.isEmpty(str) || "null".equals(str)) {
            return "";
        }
        return str;
    }

    /**
     * Password rule for register, reset and change: 6 to 16 letters or digits.
     */
    public static boolean checkPassword(String password) {
        return password != null && PASSWORD_PATTERN.matcher(password).matches();
    }

    /**
     * The price the book sells for now: discountPrice while the server time lies within
     * [discountStart, discountEnd] (seconds), otherwise curPrice. The local clock stands in
     * while no server time is known.
     */
    public static double calculateDiscountPrice(Book book) {
        long now = MyApplication.instance.serverTime;
        if (now <= 0) {
            now = System.currentTimeMillis() / 1000;
        }
        // a book sent without book_discount_price has NaN here
        if (now >= book.discountStart && now <= book.discountEnd && !Double.isNaN(book.discountPrice)) {
            return book.discountPrice;
        }
        return book.curPrice;
    }

    /**
     * "¥12.00"
     */
    public static void setCurPrice(Resources res, TextView tv, double price) {
        setText(tv, res.getString(R.string.rmb) + formatPrice(price));
    }

    /**
     * "¥12.00" as the original price (the view draws it struck through).
     */
    public static void setOriPriceWithRmb(Resources res, TextView tv, double price) {
        setText(tv, res.getString(R.string.rmb) + formatPrice(price));
    }

    /**
     * "Original price: ¥12.00"
     */
    public static void setOriPriceWithWord(Resources res, TextView tv, double price) {
        setText(tv, res.getString(R.string.ori_price_word) + res.getString(R.string.rmb) + formatPrice(price));
    }

    /**
     * Shows the original price with its label only when it is above the current price,
     * otherwise clears the view.
     */
    public static void setOriPriceWithWordAndCompare(Resources res, TextView tv, double oriPrice, double curPrice) {
        if (oriPrice > curPrice) {
            setOriPriceWithWord(res, tv, oriPrice);
        } else {
            setText(tv, "");
        }
    }

    /**
     * Shows "¥" and the original price only when it is above the current price, otherwise clears
     * the view.
     */
    public static void setOriPricePriceWithRmbAndCompare(Resources res, TextView tv, double oriPrice, double curPrice) {
        if (oriPrice > curPrice) {
            setOriPriceWithRmb(res, tv, oriPrice);
        } else {
            setText(tv, "");
        }
    }

    /**
     * Background of the free/read/login button.
     */
    public static void setBtnFreeBgFree(Resources res, TextView btnFree) {
        btnFree.setBackground(res.getDrawable(R.drawable.bg_corner_free_pay));
    }

    /**
     * Background of the buy button.
     */
    public static void setBtnFreeBgPay(Resources res, TextView btnFree) {
        btnFree.setBackground(res.getDrawable(R.drawable.bg_corner_price));
    }

    /**
     * Two decimals, e.g. 12 gives "12.00".
     */
    private static String formatPrice(double price) {
        return new DecimalFormat("0.00").format(price);
    }
}
