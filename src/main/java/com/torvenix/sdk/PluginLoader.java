/*
 * Keeps one plugin APK at files/BmPlugin.apk and loads it into the host through VirtualApkManager.
 * The file is seeded from the bundled asset when missing, an update check may fill DownloadBean,
 * and a download replaces the file only when its MD5 matches. Every path ends in installPlugin,
 * which reports 1 for loaded or -1 for failed; checkUpdate alone may report 0 for "update
 * available" without loading anything. Instances share the static baseUrl and pluginLoaded. Each
 * instance owns loadingDialog, which also blocks a second check while one is showing. Separate
 * static helpers sync the APK between the asset, the cache and external storage, and upload a
 * stored crash report.
 */
package com.torvenix.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.CarshReportEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.didi.virtualapk.Reflector;
import com.torvenix.didi.virtualapk.VirtualApkManager;
import com.torvenix.sdk.http.HttpRequest;
import com.torvenix.sdk.http.HttpUtil;
import com.torvenix.sdk.http.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An instance holds only the loading dialog; everything else is static, so file locations, baseUrl
 * and pluginLoaded are shared by every instance.
 */
public final class PluginLoader {
    /**
     * Endpoint paths are appended with no leading slash, so any value set here must end with "/";
     * it is read when each request is built, not when the class loads.
     */
    private static String baseUrl = "https://api.service-a.example/";
    /**
     * Non-null only between showLoading and dismissLoading; checkUpdate treats a non-null value as
     * a request already in flight.
     */
    protected AlertDialog loadingDialog;
    /**
     * Set to true by installPlugin once a plugin is registered, including when it was already
     * registered; nothing here resets it.
     */
    public static boolean pluginLoaded = false;

    /**
     * Result codes come from checkUpdate or installPlugin: 0 means DownloadBean now describes an
     * update, 1 means loaded, -1 means loading failed.
     */
    public final void checkPluginUpdate(Context context, Callback<Integer> resultCallback) {
        String apkPath = context.getFilesDir() + "/" + "BmPlugin.apk";
        // A File is only a path, so the same object is still valid after copyAssets creates the
        // file in the else branch.
        File file = new File(apkPath);
        if (file.exists()) {
            // 检查更新，完成后执行插件更新操作
            checkUpdate(context, apkPath, file, resultCallback);
            Log.i("com.torvenix.bm", "插件加载成功_1");
        } else {
            // 拷贝文件，完成后执行插件更新操作
            copyAssets(context, "pluginpaysdk.apk", apkPath);
            Log.i("com.torvenix.bm", apkPath);
            checkUpdate(context, apkPath, file, resultCallback);
            Log.i("com.torvenix.bm", "插件加载成功_4");
        }
    }


    /**
     * Only modes 1 and 2 change the base URL; any other value keeps the current one. Call it
     * before checkPluginUpdate or uploadCrashReport, because they read baseUrl when building
     * requests.
     */
    public static void setEnvironment(int mode) {
        if (mode == 1) {
            baseUrl = "http://api.service-b.example/";
        } else if (mode == 2) {
            baseUrl = "https://api.service-a.example/";
        }
    }

    /**
     * Recursive: list() returns the children of an asset directory and an empty array for a plain
     * file. For "pluginpaysdk.apk" the list is empty, so the else branch streams it to newPath.
     * Failures are logged and swallowed, so callers cannot tell whether the target exists.
     */
    private void copyAssets(Context context, String oldPath, String newPath) {
        try {
            String[] fileNames = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {
                File file = new File(newPath);
                // Only an asset directory reaches here; it becomes a directory at newPath before
                // each child is copied under it.
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {
                // try-with-resources closes both streams even when read or write throws; the outer
                // catch then logs the failure.
                try (InputStream is = context.getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    // Writing only byteCount bytes keeps a short final read from adding stale
                    // bytes from the previous chunk.
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
                Log.i("com.torvenix.bm", "copyAssets_成功");
            }
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "copyAssets_失败");
            e.printStackTrace();
        }
    }

    /**
     * Get the name of the process according to the pid
     */
    public static String getProcessName(Context context, int pid) {
        // Linear scan of the running processes; returns null when the list is null or no entry has
        // the pid.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        if (list == null)
            return null;
        for (ActivityManager.RunningAppProcessInfo process : list) {
            if (process.pid == pid)
                return process.processName;
        }
        return null;
    }

    /**
     * 检查更新
     * 如果存在更新则回调通知，否则直接安装插件
     */
    private void checkUpdate(final Context context, String apkPath, final File file, final Callback<Integer> resultCallback) {
        //获取apk版本号
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            final String versionName = info.versionName;
            final int versionCode = info.versionCode;
            Log.i("com.torvenix.bm", "versionName:" + versionName + "&&versionCode:" + versionCode);
            // The ids and the SDK version string are fixed. Only packageVersionCode, the
            // versionCode read from the cached APK, changes between calls.
            Map<String, String> params = new HashMap<>();
            params.put("platformId", "1");     // 平台ID
            params.put("productId", "4");   // 产品ID
            params.put("statisticsNo", "35");  // 分区号
            params.put("terminal", "android");   // 终端
            params.put("versionCode", "2.8.0");  //SDk version;
            params.put("packageVersionCode", String.valueOf(versionCode));   // 插件版本;

            // The caller gets no result from this call while a dialog is still up, because the
            // callback is never reached on this return.
            if (loadingDialog != null) {
                return;
            }
            showLoading(context, "加载中...请稍候");
            String url = baseUrl + "api/platform/v1/sdk-version/check-update-package";
            // Every outcome except a usable packageUrl ends in installPlugin, so a bad response or
            // network failure still loads the cached file.
            HttpUtil.get(url, params, new ResultCallback.StringCallback() {
                @Override
                public void onSuccess(Object object) {
                    String response = (String) object;
                    // Dismissing first clears loadingDialog, so the next check is not blocked
                    // whichever branch follows.
                    dismissLoading();
                    Log.i("com.torvenix.bm", response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.has("status")) {
                                // Only status 1 counts as a valid answer; any other value is
                                // treated like "no update".
                                if (json.getInt("status") == 1) {
                                    if (json.has("content")) {
                                        // content is read as a string and parsed a second time, so
                                        // it must hold JSON object text.
                                        JSONObject jsonContent = new JSONObject(json.getString("content"));
                                        Log.i("com.torvenix.bm", jsonContent.toString());
                                        // DownloadBean is a shared singleton that carries this
                                        // data to downloadPlugin and to the MD5 check in
                                        // loadPlugin. Only packageUrl is required; a missing
                                        // optional field keeps whatever value the singleton
                                        // already held.
                                        DownloadBean downloadBean = DownloadBean.getInstance();
                                        if (jsonContent.has("packageUrl")) {
                                            downloadBean.packageUrl = jsonContent.getString("packageUrl");
                                            if (jsonContent.has("mD5")) {
                                                downloadBean.md5 = jsonContent.getString("mD5");
                                            }

                                            if (jsonContent.has("packageSize")) {
                                                downloadBean.packageSize = jsonContent.getInt("packageSize");
                                            }

                                            if (jsonContent.has("updateContent")) {
                                                downloadBean.updateContent = jsonContent.getString("updateContent");
                                            }

                                            if (jsonContent.has("updateType")) {
                                                downloadBean.updateType = jsonContent.getInt("updateType");
                                            }

                                            if (jsonContent.has("packageVersionName")) {
                                                // The server's packageVersionName is stored in the
                                                // remark field.
                                                downloadBean.remark = jsonContent.getString("packageVersionName");
                                            }
                                            // Code 0: nothing is loaded on this path, and
                                            // downloadPlugin later uses the packageUrl just
                                            // stored.
                                            if (resultCallback != null) {
                                                resultCallback.onResult(0);
                                            }
                                            Log.i("com.torvenix.bm", downloadBean.toString());
                                            return;
                                        } else {
                                            // 没有数据;
                                            Log.i("com.torvenix.bm", "插件加载9");
                                            installPlugin(context, file, resultCallback);
                                        }
                                    } else {
                                        Log.i("com.torvenix.bm", "插件加载7");
                                        // 没有content字段
                                        installPlugin(context, file, resultCallback);
                                    }
                                } else {
                                    // 报错;
                                    Log.i("com.torvenix.bm", "插件加载6");
                                    installPlugin(context, file, resultCallback);
                                }
                            } else {
                                Log.i("com.torvenix.bm", "插件加载5");
                                // 没有返回status状态;
                                installPlugin(context, file, resultCallback);
                            }
                        } catch (Exception e) {
                            // JSON parse errors and type mismatches, such as a non-numeric status,
                            // fall back to the cached plugin.
                            Log.i("com.torvenix.bm", "插件加载4：" + e.getMessage());
                            installPlugin(context, file, resultCallback);
                        }
                    } else {
                        Log.i("com.torvenix.bm", "插件加载3");
                        // 返回内容为空
                        installPlugin(context, file, resultCallback);
                    }
                }

                @Override
                public void onFailure(int code, String errorMessage) {
                    dismissLoading();
                    Log.i("com.torvenix.bm", "插件加载2:" + code + "->" + errorMessage);
                    // 请求错误
                    installPlugin(context, file, resultCallback);
                }
            });
        } else {
            Log.i("com.torvenix.bm", "插件加载1");
            installPlugin(context, file, resultCallback);
        }
    }

    /**
     * 安装插件，并回调结果
     */
    static void installPlugin(Context context, File file, final Callback<Integer> resultCallback) {
        boolean success = false;
        try {
            if (VirtualApkManager.getInstance(context).getPlugin(BMApi.pluginPkg) == null) {
                VirtualApkManager.getInstance(context).loadPlugin(file);
                // Resources are patched only right after a fresh load, using the context passed
                // here.
                patchRes(context, BMApi.pluginPkg);
            }
            pluginLoaded = true;
            Log.i("com.torvenix.bm", "插件加载成功_5");
            success = true;
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "插件加载失败_6：" + e.getMessage());
        }
        if (resultCallback != null) {
            resultCallback.onResult(success ? 1 : -1);
        }
    }

    /**
     * 将插件的资源与主题替换到宿主 Activity 中
     */
    private static void patchRes(Context context, String packageName) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // vivo 在 Android 5.0 及以上使用自有的 Resources 实现，此时不做替换
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !activity.getResources().getClass().getName()
                    .equals("android.content.res.VivoResources")) {
                try {
                    Context baseContext = activity.getBaseContext();
                    Resources resources = VirtualApkManager.getInstance(activity).getPlugin(packageName).getResources();
                    if (resources != null) {
                        Reflector.with(baseContext).field("mResources").set(resources);
                        // The new theme comes from the plugin's Resources. setTo copies the
                        // current attributes, and applyStyle with force=true reapplies the
                        // activity's own theme id on top, so host styling survives the swap.
                        Resources.Theme theme = resources.newTheme();
                        theme.setTo(activity.getTheme());
                        Reflector reflector = Reflector.with(activity);
                        theme.applyStyle((Integer) reflector.field("mThemeResource").get(), true);
                        reflector.field("mTheme").set(theme);
                        // mTheme and mResources are replaced together so the activity's theme and
                        // resources come from the same Resources object.
                        reflector.field("mResources").set(resources);
                    }
                } catch (Exception e) {
                    Log.w("VA", e);
                }
            }
        }
    }

    /**
     * 加载缓存的插件
     */
    public final void loadCachedPlugin(Context context, final Callback<Integer> resultCallback) {
        // Makes no network call: it loads the cached APK, seeding it from the asset first when
        // absent.
        String apkPath = context.getFilesDir() + "/" + "BmPlugin.apk";
        File file = new File(apkPath);
        if (file.exists()) {
            Log.i("com.torvenix.bm", "插件加载9");
            installPlugin(context, file, resultCallback);
        } else {
            Log.i("com.torvenix.bm", "插件加载10");
            // 如果不存在这个文件的话，拷贝一个;
            copyAssets(context, "pluginpaysdk.apk", apkPath);
            installPlugin(context, file, resultCallback);
        }
    }

    /**
     * 下载插件，并执行插件加载逻辑;
     */
    public final void downloadPlugin(Context context, Callback<Integer> resultCallback) {
        // Relies on checkUpdate having stored packageUrl in DownloadBean and having reported 0
        // through the callback.
        loadPlugin(DownloadBean.getInstance().packageUrl, context, resultCallback);
    }

    /**
     * The FileCallback is given the files directory and "BmPlugin.apk", the same name every other
     * method uses for the cached plugin. Success, mismatch and failure all end in one
     * installPlugin call.
     */
    public final void loadPlugin(String url, final Context context, final Callback<Integer> resultCallback) {
        showLoading(context, "正在下载中...，请耐心等待1-3分钟时间...");
        HttpUtil.get(url, null, new ResultCallback.FileCallback(context.getFilesDir().getAbsolutePath(), "BmPlugin.apk") {
            public boolean isDialog = true;
            @Override
            public void onSuccess(Object object) {
                File file = (File) object;
                if (isDialog)
                    dismissLoading();
                // 校验MD5，不一致的文件删除，按下载失败处理
                if (file != null && !md5Matches(file, DownloadBean.getInstance().md5)) {
                    file.delete();
                    file = null;
                }
                if (file != null) {
                    Log.i("com.torvenix.bm", "下载成功...");
                    if (isDialog)
                        installPlugin(context, file, resultCallback);
                } else {
                    Log.i("com.torvenix.bm", "下载失败...");
                    if (isDialog) {
                        // 如果不存在这个文件的话，拷贝一个;
                        String apkPath = context.getFilesDir() + "/" + "BmPlugin.apk";
                        File apkFile = new File(apkPath);
                        if (apkFile.exists()) {
                            installPlugin(context, apkFile, resultCallback);
                        } else {
                            // 拷贝文件，完成后执行插件加载操作
                            copyAssets(context, "pluginpaysdk.apk", apkPath);
                            installPlugin(context, apkFile, resultCallback);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                if (isDialog)
                    dismissLoading();
                Log.i("com.torvenix.bm", "下载失败：" + code + "&&" + errorMessage);
                if (isDialog) {
                    // 如果不存在这个文件的话，拷贝一个;
                    String apkPath = context.getFilesDir() + "/" + "BmPlugin.apk";
                    File apkFile = new File(apkPath);
                    if (apkFile.exists()) {
                        installPlugin(context, apkFile, resultCallback);
                    } else {
                        // 拷贝文件，完成后执行插件加载操作
                        copyAssets(context, "pluginpaysdk.apk", apkPath);
                        installPlugin(context, apkFile, resultCallback);
                    }
                }

            }
        });
    }

    /**
     * 文件的MD5与服务端给出的是否一致
     */
    private static boolean md5Matches(File file, String md5) {
        // Streams the file through MD5 in 1 KB chunks. Any I/O or digest error returns false,
        // which loadPlugin treats like a mismatch.
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                digest.update(buffer, 0, byteCount);
            }
            // BigInteger with signum 1 reads the 16 digest bytes as unsigned. %032x zero-pads to
            // 32 hex digits, so a digest starting with byte 0x0f still begins "0f", where
            // toString(16) would drop the zero. The comparison ignores case, so an upper-case
            // server value matches too.
            return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 展示加载弹框
     */
    private void showLoading(final Context context, final String descr) {
        // An empty message is replaced by the default text through a single recursive call.
        if (TextUtils.isEmpty(descr))
            this.showLoading(context, "载入中，请稍候...");
        else {
            // Only one dialog exists at a time; while one is showing, a later call keeps the first
            // message.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(context, descr);
                // The dialog cannot be dismissed by the user; only dismissLoading closes it.
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        }
    }


    /**
     * 关闭加载弹框
     */
    protected final void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Clearing the field is what lets checkUpdate start a new check and lets showLoading
            // create a new dialog.
            loadingDialog = null;
        }
    }

    /**
     * 与宿主app参数同步
     * 板块一：
     * 检测宿主app中assets下面的apk与 待解压的apk版本号来判断是是否可以同步，
     * 如果可以，那么 assets下的apk文件复制给 待解压的apk，然后走后面的逻辑。
     * 板块二：（检查本地的sdk与缓存中是否一致）
     * 待解压的apk与存放于sd卡中的apk 进行版本比较，需要同步时由版本较高的一方复制给另一方。
     */
    public static void syncPluginVersions(Context context) {
        String apkPath = context.getFilesDir() + "/" + "BmPlugin.apk";
        File file = new File(apkPath); // myApp的缓存文件
        //获取本地的插件版本号
        if (file.exists()) {

            try {
                // 更新本地的插件资源
                PackageManager packageManager = context.getPackageManager();
                PackageInfo myAppInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                Log.i("com.torvenix.bm", "获取中");
                // 获取Assets中的apk
                final File tempApk = new File(context.getFilesDir() + "/bmtemp.apk");
                final File hostTemp = new File(context.getFilesDir() + "/hostTemp.apk");
                try (InputStream is = context.getAssets().open("pluginpaysdk.apk");
                     FileOutputStream fos = new FileOutputStream(tempApk)) {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
                PackageInfo tempApkInfo = packageManager.getPackageArchiveInfo(tempApk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (myAppInfo != null) {
                    final int myAppCode = myAppInfo.versionCode;
                    final int tempApkCode = tempApkInfo.versionCode;
                    Log.i("com.torvenix.bm", "assets:" + tempApkCode + ":::versionCode:" + myAppCode);
                    // A plain integer comparison of versionCode; equal versions copy nothing.
                    if (tempApkCode > myAppCode) {
                        // 进行复制操作
                        boolean copied = copyFile(tempApk.getAbsolutePath(), file.getAbsolutePath());
                        // bmtemp.apk is deleted only after this copy; in the other branches it
                        // stays in the files directory.
                        tempApk.delete();
                        Log.i("com.torvenix.bm", "copy:" + copied);
                    } else {
                        // 检查宿主的版本号;
                        if (hostTemp.exists()) {
                            PackageInfo hostTempInfo = packageManager.getPackageArchiveInfo(hostTemp.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            // hostTemp.apk is only read and deleted here; this method never
                            // creates it.
                            if (hostTempInfo.versionCode > myAppCode) {
                                // 复制;
                                boolean copied = copyFile(hostTemp.getAbsolutePath(), file.getAbsolutePath());
                                hostTemp.delete();
                                Log.i("com.torvenix.bm", "Hostcopy:" + copied);
                            }
                        }
                    }
                }

                // External steps need both storage permissions; below API 23 hasPermissions always
                // reports them granted.
                if (hasPermissions(context, storagePermissions)) {
                    Log.i("com.torvenix.bm", "权限检测sdk");
                    // Parsed again because the cache may have just been overwritten above.
                    PackageInfo hostApkInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    if (hostApkInfo != null) {
                        // 检测本地的插件是否是最新的sdk插包
                        // 首先判断本地是否有这个文件，然后判断是否可以复制与进行复制操作;
                        String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bmsdk/.bmsdk/BmPlugin.apk";
                        File sdApk = new File(sdpath);
                        if (sdApk.exists()) {
                            PackageInfo sdApkInfo = packageManager.getPackageArchiveInfo(sdApk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (sdApkInfo != null) {
                                int sdApkCode = sdApkInfo.versionCode;
                                int hostApkCode = hostApkInfo.versionCode;
                                // Copying outward has no signature check; copying inward below
                                // requires the same package and signatures.
                                if (hostApkCode > sdApkCode) {
                                    boolean copied = copyFile(file.getAbsolutePath(), sdpath);
                                    Log.i("com.torvenix.bm", "缓存->本地1:" + copied);
                                } else if (sdApkCode > hostApkCode
                                        && isSameSigner(packageManager, sdpath, file.getAbsolutePath())) {
                                    boolean copied = copyFile(sdpath, file.getAbsolutePath());
                                    Log.i("com.torvenix.bm", "本地->缓存1:" + copied);
                                }
                            }
                        } else {
                            // 进行文件复制操作
                            String parentPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + File.separator + "bmsdk" + File.separator + ".bmsdk";
                            File parent = new File(parentPath);
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                            boolean copied = copyFile(file.getAbsolutePath(), sdpath);
                            Log.i("com.torvenix.bm", "sdcopy:" + copied);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the whole sync; copies already made stay in place.
                Log.i("com.torvenix.bm", "检测版本失败..." + e.getMessage());
            }

        } else {
            if (hasPermissions(context, storagePermissions)) {
                Log.i("com.torvenix.bm", "权限检测sdk");
                String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bmsdk/.bmsdk/BmPlugin.apk";
                File sdApk = new File(sdpath);
                if (sdApk.exists()) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo sdApkInfo = packageManager.getPackageArchiveInfo(sdApk.getAbsolutePath(),
                                PackageManager.GET_ACTIVITIES);
                        Log.i("com.torvenix.bm", "获取中");
                        // 获取Assets中的apk
                        final File tempApk = new File(context.getFilesDir() + "/bmtemp.apk");
                        try (InputStream is = context.getAssets().open("pluginpaysdk.apk");
                             FileOutputStream fos = new FileOutputStream(tempApk)) {
                            byte[] buffer = new byte[1024];
                            int byteCount;
                            while ((byteCount = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, byteCount);
                            }
                            fos.flush();
                        }
                        PackageInfo tempApkInfo = packageManager.getPackageArchiveInfo(tempApk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        // Both archives must parse; otherwise nothing is copied.
                        if (sdApkInfo != null && tempApkInfo != null) {
                            final int sdApkCode = sdApkInfo.versionCode;
                            final int tempApkCode = tempApkInfo.versionCode;
                            // The cache did not exist in this branch, so a newer, same-signer
                            // external APK becomes the first cache. With equal versions the cache
                            // stays absent until copyAssets seeds it.
                            if (sdApkCode > tempApkCode
                                    && isSameSigner(packageManager, sdApk.getAbsolutePath(), tempApk.getAbsolutePath())) {
                                // 进行复制操作
                                boolean copied = copyFile(sdApk.getAbsolutePath(), apkPath);
                                Log.i("com.torvenix.bm", "本地->缓存:" + copied);
                            } else if (sdApkCode < tempApkCode) {
                                // 进行复制操作
                                boolean copied = copyFile(tempApk.getAbsolutePath(), sdApk.getAbsolutePath());
                                Log.i("com.torvenix.bm", "缓存->本地:" + copied);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * 判断两个apk的包名与签名是否一致
     */
    private static boolean isSameSigner(PackageManager packageManager, String apkPath, String referencePath) {
        PackageInfo apkInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        PackageInfo referenceInfo = packageManager.getPackageArchiveInfo(referencePath, PackageManager.GET_SIGNATURES);
        if (apkInfo == null || referenceInfo == null || apkInfo.signatures == null || referenceInfo.signatures == null
                || apkInfo.signatures.length == 0 || !TextUtils.equals(apkInfo.packageName, referenceInfo.packageName)) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(apkInfo.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(referenceInfo.signatures)));
    }

    /**
     * 完成复制操作
     */
    private static boolean copyFile(String oriPath, String targetPath) {
        try {
            File oldFile = new File(oriPath);
            if (!oldFile.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            try (FileInputStream fis = new FileInputStream(oldFile);
                 FileOutputStream fos = new FileOutputStream(targetPath)) {
                byte[] buffer = new byte[1024];
                int byteRead;
                while (-1 != (byteRead = fis.read(buffer))) {
                    fos.write(buffer, 0, byteRead);
                }
                fos.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * sd卡权限;
     */
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true if the Activity or Fragment has access to all given permissions.
     *
     * @param context     the Activity or Fragment to check permissions.
     * @param permissions the permissions.
     * @return returns true if the Activity or Fragment has access to all given permissions.
     */
    private static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // Before API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Returns false at the first denied permission; an empty array returns true.
        for (String permission : permissions) {
            if (!(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Reads the serialized report that MyCrashHandler holds for gameId and posts its fields as
     * request parameters. It does nothing when there is no report or its gameId is 0. The outcome
     * is only logged, so no caller learns whether the upload worked. Deserialization errors are
     * printed and swallowed.
     */
    public static void uploadCrashReport(int gameId) {
        try {
            MyCrashHandler myCrashHandler = MyCrashHandler.getInstance(gameId);
            CarshReportEntity entity = myCrashHandler.deSerialization();
            if (entity == null || entity.getGameId() == 0) {
                return;
            }
            // 如果可以读取则进行;
            Map<String, String> params = new HashMap<>();
            params.put("source", entity.getSource());
            params.put("deviceModel", entity.getDeviceModel());
            params.put("deviceSystem", entity.getDeviceSystem());
            // Numeric fields are converted with String.valueOf; string fields are passed as they
            // are, including nulls.
            params.put("terminalType", String.valueOf(entity.getTerminalType()));
            params.put("userId", String.valueOf(entity.getUserId()));
            params.put("gameId", String.valueOf(entity.getGameId()));
            params.put("version", entity.getVersion());
            params.put("versionCode", entity.getVersionCode()); //sdk的版本;
            params.put("edition", String.valueOf(entity.getEdition()));
            params.put("errorCode", String.valueOf(entity.getErrorCode()));
            params.put("logInfo", entity.getLogInfo());
            params.put("platformId", String.valueOf(entity.getPlatformId()));
            params.put("productId", String.valueOf(entity.getProductId()));
            params.put("statisticsNo", entity.getStatisticsNo());  // 分区号
            params.put("terminal", entity.getTerminal());   // 终端
            // Built from the current baseUrl, so setEnvironment decides which host receives the
            // report.
            String apiUrl = baseUrl + "api/temporary/v1/exception/report";
            ResultCallback.StringCallback callback = new ResultCallback.StringCallback() {
                @Override
                public void onSuccess(Object response) {
                    Log.i("com.torvenix.bm", "异常日志上传成功");
                }

                @Override
                public void onFailure(int code, String errorMessage) {
                    Log.i("com.torvenix.bm", "code:" + code + ":::" + errorMessage);
                }
            };
            new HttpRequest("POST", apiUrl, params, callback).start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
