/*
 * Stand-in for a plug-in that the plug-in framework has loaded: its package and its resources.
 */
package com.torvenix.didi.virtualapk;

import android.content.pm.PackageInfo;
import android.content.res.Resources;

public final class LoadedPlugin {

    private final PackageInfo packageInfo;
    private final Resources resources;

    LoadedPlugin(PackageInfo packageInfo, Resources resources) {
        this.packageInfo = packageInfo;
        this.resources = resources;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * The plug-in's resources combined with the host's; the manifest-only plug-in adds none, so
     * they are the host's.
     */
    public Resources getResources() {
        return resources;
    }
}
