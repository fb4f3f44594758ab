/*
 * Starts the plugin framework through the VirtualApkManager singleton for the given context, then
 * logs that it did.
 */
package com.torvenix.sdk;

import android.content.Context;
import android.util.Log;

import com.torvenix.didi.virtualapk.VirtualApkManager;

public class BmHostInit {

    //初始化bm插件框架
    public static void initBm(Context context) {
        VirtualApkManager.getInstance(context).init();
        Log.i("com.torvenix.bm","初始化joke插件");
    }
}
