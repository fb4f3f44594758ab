/*
 * A fire-and-forget GET that builds an HttpRequest and starts its thread at once, with results
 * arriving through the callback.
 */
package com.torvenix.sdk.http;

import java.util.Map;

public final class HttpUtil {

    public static void get(String url, Map<String, String> params, ResultCallback callback) {
        HttpRequest request = new HttpRequest(HttpRequest.MODE_GET, url, params, callback);
        request.start();
    }
}
