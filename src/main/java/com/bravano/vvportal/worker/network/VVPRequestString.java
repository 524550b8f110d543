package com.bravano.vvportal.worker.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley string request for the app's API. The parameter map is sent as the form body
 * (application/x-www-form-urlencoded, UTF-8) of a POST. The response text is decoded with the
 * charset of its Content-Type, or UTF-8 when the server names none.
 */
public class VVPRequestString extends StringRequest {

    private final Map<String, String> mParams;

    /**
     * @param params form fields of the request body; null sends an empty body
     */
    public VVPRequestString(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener);
        mParams = params == null ? new HashMap<String, String>() : params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // the server's text is Chinese: UTF-8 unless the header says otherwise
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
