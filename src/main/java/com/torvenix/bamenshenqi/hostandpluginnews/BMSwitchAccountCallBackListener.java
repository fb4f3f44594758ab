/*
 * Called through BmNews280Manange.sendSwitchAccount, which hands the host the plug-in's listener
 * for reporting back.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * Told when the plug-in asks the host to switch accounts.
 */
public interface BMSwitchAccountCallBackListener {

    void onBmSwitchAccount(BMSwitchResultListener listener);
}
