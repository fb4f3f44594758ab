/*
 * Static relay between host and plug-in. The host registers one login listener and one switch
 * listener. Each send call from the plug-in forwards directly, on the caller's thread, to
 * whichever listener is registered at that moment.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;

/**
 * Host/plug-in channel of the 2.8.0 login and of the account switch. A later registration
 * replaces the earlier.
 */
public final class BmNews280Manange {

    /**
     * Static, so one registration is shared by every caller in the process; it stays null until
     * logininit runs. It is kept apart from BmNewsManange's login listener, so registering one
     * never sets the other.
     */
    private static SDKCallBackListener<BaseEntity<Object>> loginListener;
    private static BMSwitchAccountCallBackListener switchListener;

    private BmNews280Manange() {
    }

    public static void logininit(SDKCallBackListener<BaseEntity<Object>> listener) {
        loginListener = listener;
    }

    public static void switchAccountInit(BMSwitchAccountCallBackListener listener) {
        switchListener = listener;
    }

    /** Called by the plug-in with a login result; nothing happens when no listener is set. */
    public static void sendLoginResult(BaseEntity<Object> result) {
        // A result sent before logininit, or after logininit was given null, is dropped, not
        // queued.
        if (loginListener != null) {
            loginListener.onSccueess(result);
        }
    }

    /** Called by the plug-in when the user asks to switch accounts. */
    public static void sendSwitchAccount(BMSwitchResultListener resultListener) {
        if (switchListener != null) {
            // resultListener is passed on untouched; this class never calls it itself.
            switchListener.onBmSwitchAccount(resultListener);
        }
    }
}
