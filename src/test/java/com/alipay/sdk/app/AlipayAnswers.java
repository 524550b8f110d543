package com.alipay.sdk.app;

/**
 * For tests: makes the Alipay stand-in (PayTask) answer as if the user had paid, or as if the
 * payment were still being confirmed. Only tests reach this class.
 */
public final class AlipayAnswers {

    private AlipayAnswers() {
    }

    /** The user paid: status 9000. */
    public static void paid() {
        PayTask.sAnswerForTests = "resultStatus={9000};memo={};result={partner=\"test\"&success=\"true\"}";
    }

    /** The payment is being confirmed: status 8000. */
    public static void pending() {
        PayTask.sAnswerForTests = "resultStatus={8000};memo={Being confirmed.};result={}";
    }

    /** Back to the stand-in's own answer: unpaid. */
    public static void unpaid() {
        PayTask.sAnswerForTests = null;
    }
}
