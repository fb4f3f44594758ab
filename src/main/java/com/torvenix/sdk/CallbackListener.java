/*
 * Base listener with empty default callbacks, so subclasses override only the events they need.
 * The context constructor also registers a receiver through BroadcastHelper. That receiver turns
 * logout and payment broadcasts into calls to onLogout, onPaymentError and onPaymentSuccess. The
 * no-arg constructor registers nothing, so that listener gets only direct calls.
 */
package com.torvenix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public abstract class CallbackListener {

    /**
     * The receiver matches these exact action strings. A sender must use them together with the
     * extra keys read below ("uid", "username", "code", "message", "orderNo").
     */
    public static final String ACTION_LOGOUT = "com.torvenix.sdk.ACTION_LOGOUT";
    public static final String ACTION_PAY_ERROR = "com.torvenix.sdk.ACTION_PAY_ERROR";
    public static final String ACTION_PAY_SUCCESS = "com.torvenix.sdk.ACTION_PAY_SUCCESS";

    public CallbackListener() {
    }

    public CallbackListener(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOGOUT);
        filter.addAction(ACTION_PAY_ERROR);
        filter.addAction(ACTION_PAY_SUCCESS);

        // Each listener built with a context registers its own receiver. Two such listeners
        // therefore both get every matching broadcast.
        BroadcastHelper.getInstance(context).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("qx", "onReceive..........");
                String action = intent.getAction();
                // Intents with no action are ignored, which keeps the equals calls below from
                // running on null.
                if (action == null) {
                    return;
                }
                if (action.equals(ACTION_LOGOUT)) {
                    String userId = intent.getStringExtra("uid");
                    String userName = intent.getStringExtra("username");
                    onLogout(userId, userName);
                } else if (action.equals(ACTION_PAY_ERROR)) {
                    // A missing "code" extra reads as 0, so a code of 0 cannot be told apart from
                    // an absent one. Both payment branches read their extras the same way; only
                    // the callback they call differs.
                    int payCode = intent.getIntExtra("code", 0);
                    String payMessage = intent.getStringExtra("message");
                    String extraInfo = intent.getStringExtra("orderNo");
                    onPaymentError(payCode, payMessage, extraInfo);
                } else if (action.equals(ACTION_PAY_SUCCESS)) {
                    int payCode = intent.getIntExtra("code", 0);
                    String payMessage = intent.getStringExtra("message");
                    String extraInfo = intent.getStringExtra("orderNo");
                    onPaymentSuccess(payCode, payMessage, extraInfo);
                }
            }
        }, filter);
    }

    public void onRealNameAuthSuccess(Bundle user_info) {
    }

    public void onLoginSuccess(Bundle user_info) {
    }

    public void onLoginError(BMError bmError) {
    }

    public void onLogoutSuccess() {
    }

    public void onLogoutError(BMError bmError) {
    }

    public void onInfoSuccess(Bundle user_info) {
    }

    public void onInfoError(BMError bmError) {
    }

    /**
     * The parameter is a Throwable, so a BMError can also be passed here.
     */
    public void onError(Throwable e) {
    }

    public void onOpenError(BMError bmError) {
    }

    public void onPaymentSuccess(int code, String message, String extraInfo) {
    }

    public void onPaymentError(int code, String message, String extraInfo) {
    }

    public void onPayCancel(String extraInfo) {
    }

    public void onLogout(String userId, String userName) {
    }
}
