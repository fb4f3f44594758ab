/*
 * Wraps one GET or POST in a background thread that runs on start and routes the Response to a
 * ResultCallback. Only HTTP 200 counts as success; every other status and any exception go to
 * dispatchFailure. Parameters are form-encoded by buildQuery and appended to the URL for GET or
 * sent as the body for POST. ResultCallback then moves the user callbacks onto the main thread.
 */
package com.torvenix.sdk.http;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

public final class HttpRequest {

    public HttpRequest(String mode, final String url, final Map<String, String> params, final ResultCallback callback) {
        // An unknown mode leaves thread null, so start does nothing and the callback is never
        // called.
        switch (mode) {
            case MODE_GET:
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String parUrl = url;
                        if (params != null) {
                            // GET parameters are URL-encoded through buildQuery, e.g. {a=1 2} gives
                            // url?a=1+2. An empty map leaves the URL unchanged.
                            String query = buildQuery(params);
                            parUrl += query.isEmpty() ? "" : "?" + query;
                        }
                        // No extra headers are sent.
                        Response response = HttpClient.get(parUrl, null);
                        // Other 2xx codes, such as 204, go to dispatchFailure.
                        if (response.code == HttpURLConnection.HTTP_OK) {
                            callback.dispatchSuccess(response);
                        } else {
                            callback.dispatchFailure(response);
                        }
                    }
                });
                break;
            case MODE_POST:
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // no raw body is passed through this constructor
                        String body = null;
                        String data = null;
                        if (params != null) {
                            // With params, the form-encoded query becomes the body, and this code
                            // sets no Content-Type for it.
                            data = buildQuery(params);
                        } else if (!TextUtils.isEmpty(body)) {
                            data = body;
                        }
                        String mediaType = null;
                        if (params == null && !TextUtils.isEmpty(body)) {
                            mediaType = "application/json;charset=utf-8";
                        }
                        Response response = HttpClient.post(url, data, mediaType, null);
                        if (response.code == HttpURLConnection.HTTP_OK) {
                            callback.dispatchSuccess(response);
                        } else {
                            callback.dispatchFailure(response);
                        }
                    }
                });
                break;
        }
    }

    static final String MODE_GET = "GET";
    static final String MODE_POST = "POST";

    private Thread thread;

    /**
     * Joins entries with "&" in the map's iteration order, each key and value URL-encoded as
     * UTF-8. For example, a LinkedHashMap {q=a b, n=1} gives "q=a+b&n=1", and an empty map gives
     * "". A null key or value makes URLEncoder throw.
     */
    static String buildQuery(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        boolean newParam = true;
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (newParam) {
                    newParam = false;
                } else {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                builder.append("=");
                builder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Thread.start throws IllegalThreadStateException if this is called a second time.
     */
    public void start() {
        if (thread != null) {
            thread.start();
        }
    }
}
