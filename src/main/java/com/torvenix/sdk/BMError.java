package com.torvenix.sdk;

/**
 * Extends Throwable, so it can also be passed to onError(Throwable); getMessage gives the error
 * message. The no-arg form leaves code 0 and message null.
 */
public class BMError extends Throwable {

    private int mErrorCode;
    private String mErrorMessage;

    public BMError() {
    }

    public BMError(int errorCode, String errorMessage) {
        super(errorMessage);
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
