/*
 * Stand-in for the plug-in's entry point (the sign-in and billing service is not rebuilt): the SDK
 * and the host call init by reflection; it keeps the game's AppId for the plug-in's screens.
 */
package com.torvenix.plugin.mvp;

import android.content.Context;
import android.util.Log;

public class BmPluginInIt {

    static int appId;

    public void init(Context context, int appId, String channel) {
        BmPluginInIt.appId = appId;
        Log.i("com.torvenix.plugin", "init appId=" + appId + " channel=" + channel);
    }

    public void init(Context context, int appId, String channel, boolean testEnv) {
        init(context, appId, channel);
    }

    /** The AppId that the plug-in was last initialised with. */
    public static int getAppId() {
        return appId;
    }
}
