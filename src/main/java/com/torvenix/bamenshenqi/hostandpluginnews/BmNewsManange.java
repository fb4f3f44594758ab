/*
 * Static relay for the login dialog and pay screen results. Each registration stores one listener
 * per kind in a shared static field. Each send call forwards its BaseEntity directly, on the
 * caller's thread, to that listener.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

/**
 * Host/plug-in channel of the login dialog and the pay screen: the SDK registers its listeners,
 * the plug-in hands its results to the registered one. A later registration replaces the earlier.
 */
public final class BmNewsManange {

    /**
     * Separate from BmNews280Manange's login listener: a 2.8.0 login result never arrives here,
     * and registering there leaves this null.
     */
    private static SDKCallBackListener<BaseEntity<Object>> loginListener;
    private static SDKCallBackListener<BaseEntity<Object>> payListener;

    private BmNewsManange() {
    }

    public static void logininit(SDKCallBackListener<BaseEntity<Object>> listener) {
        loginListener = listener;
    }

    public static void payInit(SDKCallBackListener<BaseEntity<Object>> listener) {
        payListener = listener;
    }

    /** Called by the plug-in with a login result; nothing happens when no listener is set. */
    public static void sendLoginResult(BaseEntity<Object> result) {
        if (loginListener != null) {
            loginListener.onSccueess(result);
        }
    }

    /** Called by the plug-in with a payment result; nothing happens when no listener is set. */
    public static void sendPayResult(BaseEntity<Object> result) {
        // When payInit has not run, a payment result sent here is lost without any trace.
        if (payListener != null) {
            payListener.onSccueess(result);
        }
    }
}
