package com.bravano.vvportal.alipay;

import android.text.TextUtils;

/**
 * The result string PayTask.pay returns, "resultStatus={9000};memo={...};result={...}", split into
 * its three parts. resultStatus "9000" is success, "8000" means the result is still being
 * confirmed, anything else is a failure.
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * Fields missing from rawResult stay null.
     */
    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }

        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result")) {
                result = getValue(resultParam, "result");
            } else if (resultParam.startsWith("memo")) {
                memo = getValue(resultParam, "memo");
            }
        }
    }

    /**
     * "key={value}" gives value. The braces are located from both ends, so a value that itself
     * holds braces is kept whole.
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        int end = content.lastIndexOf("}");
        if (start < 0 || end < start + prefix.length()) {
            return "";
        }
        return content.substring(start + prefix.length(), end);
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }
}
