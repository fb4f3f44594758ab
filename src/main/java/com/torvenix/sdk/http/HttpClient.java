/*
 * Blocking HttpURLConnection helpers for GET and POST that return a Response instead of throwing.
 * Both open a connection with a 10 s connect and 15 s read timeout, apply the headers, connect,
 * and then readResponse captures the status, length and streams. Any exception turns into a
 * Response that carries only the exception, with code left at 0. The body streams stay open for
 * the caller to read and close.
 */
package com.torvenix.sdk.http;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

final class HttpClient {
    private static final String boundary = UUID.randomUUID().toString();

    static Response get(String url, Map<String, String> headers) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection(url, "GET");
            urlConnection.setDoInput(true);
            applyHeaders(urlConnection, headers);

            urlConnection.connect();
            return readResponse(urlConnection);
        } catch (Exception exception) {
            return errorResponse(urlConnection, exception);
        }
    }

    static Response post(String url, String data, String mediaType, Map<String, String> headers) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection(url, "POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            if (!TextUtils.isEmpty(mediaType)) {
                urlConnection.setRequestProperty("Content-Type", mediaType);
            }

            applyHeaders(urlConnection, headers);
            urlConnection.connect();
            // No body is written when data is null or empty.
            if (!TextUtils.isEmpty(data)) {
                // Encoded as UTF-8. Closing the writer closes the output stream, which completes
                // the body before the status is read.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(data);
                writer.close();
            }
            return readResponse(urlConnection);
        } catch (Exception e) {
            return errorResponse(urlConnection, e);
        }
    }

    private static HttpURLConnection openConnection(String url, String method) throws IOException {
        URL mUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method);
        return conn;
    }

    private static void applyHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
    }

    private static Response readResponse(HttpURLConnection connection) throws IOException {
        Response response = new Response();
        // For HTTP error statuses, getInputStream below throws, so such responses reach
        // errorResponse and come back with code 0.
        response.code = connection.getResponseCode();
        // This is -1 when the server sends no length.
        response.contentLength = connection.getContentLength();
        response.stream = connection.getInputStream();
        response.errorStream = connection.getErrorStream();
        return response;
    }

    private static Response errorResponse(HttpURLConnection urlConnection, Exception e) {
        // The connection is null when openConnection itself failed, e.g. on a malformed URL.
        if (urlConnection != null)
            urlConnection.disconnect();
        e.printStackTrace();
        Response response = new Response();
        response.exception = e;
        return response;
    }
}
