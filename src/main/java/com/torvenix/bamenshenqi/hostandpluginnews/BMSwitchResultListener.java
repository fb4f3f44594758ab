/*
 * Passed from the plug-in through BmNews280Manange.sendSwitchAccount to whichever switch listener
 * the host registered.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * Handed by the plug-in with an account switch; the host reports the switch back through it.
 */
public interface BMSwitchResultListener {

    void onSwitchSuccess();
}
