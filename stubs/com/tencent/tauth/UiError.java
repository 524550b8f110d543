/*
 * Stand-in for the Tencent QQ SDK's UiError class: the error handed to IUiListener.onError.
 */
package com.tencent.tauth;

/**
 * Describes a failed QQ request.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
