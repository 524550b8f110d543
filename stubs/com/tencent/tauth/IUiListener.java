/*
 * Stand-in for the Tencent QQ SDK's IUiListener interface: the callback through which a QQ
 * request (login, user info) reports its outcome.
 */
package com.tencent.tauth;

/**
 * Receives the outcome of a QQ request. Callbacks arrive on the main thread.
 */
public interface IUiListener {

    /** The request succeeded; response is an org.json.JSONObject. */
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
