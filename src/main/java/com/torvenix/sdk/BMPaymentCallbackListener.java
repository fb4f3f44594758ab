/*
 * Callback contract for payment success, failure or cancellation, each tied to an order number.
 */
package com.torvenix.sdk;

public interface BMPaymentCallbackListener {

    void onPaymentSuccess(int code, String message, String orderNo);

    void onPaymentError(int code, String message, String orderNo);

    void onPayCancel(String orderNo);

}
