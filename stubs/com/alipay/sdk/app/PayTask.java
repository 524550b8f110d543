/*
 * Stand-in for the Alipay SDK's PayTask class: the Alipay payment step. There is no Alipay here,
 * so every payment ends as one the user left without paying: pay() always answers result status
 * 6001 (cancelled by the user). No payment is ever reported as made, except in a test that sets
 * another answer (sAnswerForTests).
 */
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Runs one Alipay payment for an activity.
 */
public class PayTask {

    private static final String CANCELLED_RESULT =
            "resultStatus={6001};memo={The user cancelled the payment.};result={}";

    /**
     * For tests only: when set, pay() gives this answer instead. It is package-private, so only a
     * class of com.alipay.sdk.app can set it, and the only other such class lies among the tests
     * (src/test/java/com/alipay/sdk/app/AlipayAnswers.java); no start, setting or data reaches it.
     */
    static String sAnswerForTests;

    public PayTask(Activity activity) {
    }

    /**
     * Pays for the signed order and returns the outcome in the form
     * "resultStatus={code};memo={text};result={data}". Here the outcome is always 6001: the user
     * left the payment unpaid (unless a test has set another answer).
     */
    public String pay(String orderInfo) {
        return sAnswerForTests != null ? sAnswerForTests : CANCELLED_RESULT;
    }
}
