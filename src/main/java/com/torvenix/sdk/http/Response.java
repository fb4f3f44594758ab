/*
 * A plain holder filled by HttpClient. On failure only exception is set and code stays 0.
 */
package com.torvenix.sdk.http;

import java.io.InputStream;

public final class Response {

    public int code;
    public long contentLength;
    public InputStream stream;
    public InputStream errorStream;
    public Exception exception;
}
