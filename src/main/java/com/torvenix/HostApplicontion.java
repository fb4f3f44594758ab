/*
 * Checks the current process name from its pid while the base context attaches. Runs the host SDK
 * setup only when that name equals the package name. onCreate only logs the name.
 */
package com.torvenix;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.torvenix.sdk.BmHostInit;
import com.torvenix.sdk.PluginLoader;

public class HostApplicontion extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        // Must come first: getPackageName below goes through the base context attached here.
        super.attachBaseContext(base);
        //获取当前进程的名字
        String curProcess = PluginLoader.getProcessName(base, android.os.Process.myPid());
        // Other processes of the app report a name different from the package name, so they skip
        // setup.
        if (getPackageName().equals(curProcess)) {
            //避免其他进程也进行初始化
            Log.i("com.torvenix.bm","curProcess:" + curProcess);
            BmHostInit.initBm(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //获取当前进程的名字
        String curProcess = PluginLoader.getProcessName(this, android.os.Process.myPid());
        Log.i("com.torvenix.bm","curProcess:" + curProcess);
    }
}
