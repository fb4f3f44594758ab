/*
 * Stand-in for the plug-in framework that the SDK loads its plug-in APK with. It loads no code:
 * the plug-in stand-in's classes are already on the class path. It reads the APK's package name
 * with PackageManager and keeps the loaded plug-ins by it; a missing or unreadable file throws.
 */
package com.torvenix.didi.virtualapk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class VirtualApkManager {

    private static VirtualApkManager instance;

    private final Context context;
    private Application hostApplication;
    private final Map<String, LoadedPlugin> plugins = new HashMap<>();

    private VirtualApkManager(Context context) {
        this.context = context;
    }

    public static synchronized VirtualApkManager getInstance(Context context) {
        if (instance == null) {
            instance = new VirtualApkManager(context);
        }
        return instance;
    }

    /** Takes the host application once the given context has one. */
    public void init() {
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            hostApplication = (Application) app;
        }
    }

    public synchronized void loadPlugin(File apk) throws Exception {
        if (!apk.isFile()) {
            throw new java.io.FileNotFoundException(apk.getAbsolutePath());
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new IllegalArgumentException("not a plug-in APK: " + apk);
        }
        plugins.put(info.packageName, new LoadedPlugin(info, context.getResources()));
    }

    public synchronized LoadedPlugin getPlugin(String packageName) {
        return plugins.get(packageName);
    }

    public Context getHostContext() {
        return context;
    }

    public Application getHostApplication() {
        return hostApplication;
    }
}
