package com.bravano.vvportal.interfaces;

/**
 * Result of one server request: the raw response text, or a failure (network error, timeout or a
 * non-2xx status). Called on the thread that delivers the request's result, the main thread for
 * Volley requests.
 */
public interface VVPRequestCallback {

    void onResponse(String response);

    void onError();
}
