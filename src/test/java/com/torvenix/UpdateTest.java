/*
 * Tests the host's plug-in update and load path against a local UpdateServer. The JVM's HTTP proxy
 * properties route the app's requests to it. Each test picks a served APK and update type with
 * serve, and selects the test or production environment through a preference before startIn
 * launches the host. It then drives the login button and checks what ended up in
 * files/BmPlugin.apk and in VirtualApkManager. endProcess stops the server, clears the proxy and
 * resets the singletons; tests that start twice call newStart or TestDevice.newProcess themselves.
 * As the assertions show, the local plug-in is version 1 and NEWER is version 2.
 */
package com.torvenix;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.torvenix.bamenshenqi.paysdk.R;
import com.torvenix.didi.virtualapk.VirtualApkManager;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.PluginLoader;
import com.torvenix.server.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.torvenix.TestDevice.PLUGIN;
import static com.torvenix.TestDevice.logged;
import static com.torvenix.TestDevice.openLoginDialog;
import static com.torvenix.TestDevice.showingDialog;
import static com.torvenix.TestDevice.startWithPermissions;
import static com.torvenix.TestDevice.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Plug-in update, environments, crash report and version sync. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Both paths are relative to the working directory the tests run in.
     */
    private static final File NEWER = new File("target/server/pluginpaysdk.apk");
    private static final File SAME = new File("target/assets/pluginpaysdk.apk");

    /**
     * Stays null until serve runs, and can be set back to null by a test, so endProcess checks it.
     */
    private UpdateServer server;

    @After
    public void endProcess() throws ReflectiveOperationException {
        if (server != null) {
            server.stop();
        }
        // System properties outlive the test in the same JVM; left set, a later test would still
        // send its HTTP to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        TestDevice.newProcess();
    }

    /** Starts the server stand-in and points the JVM's HTTP proxy setting at it. */
    private void serve(File apk, int updateType) throws Exception {
        // The server answers each update check with this APK, this update type and this HTML
        // update note; forcedUpdate expects the note shown without its tags.
        server = new UpdateServer(apk, updateType, "<b>更新说明</b>");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start returns the port the server listens on, which becomes the proxy port.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    private static HostMainActivity startIn(boolean testEnvironment) {
        // neturl true selects the test environment, as productionRequestsDoNotReachTheServer shows
        // with false. commit writes synchronously, so the host reads the value when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("hostmain", Context.MODE_PRIVATE).edit()
                .putBoolean("neturl", testEnvironment).commit();
        return startWithPermissions();
    }

    private static int pluginVersion(Context context) {
        // getPackageArchiveInfo gives null for a missing or unreadable file, which this turns into
        // -1.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                new File(context.getFilesDir(), "BmPlugin.apk").getAbsolutePath(), 0);
        return info == null ? -1 : info.versionCode;
    }

    /** Builds the plug-in stand-in's APK at the path with the version. */
    private static int aapt(File apk, int versionCode) throws Exception {
        // Rebuilds the manifest-only APK with the given version code; --replace-version makes that
        // code override the manifest's. Returns aapt's exit status (0 on success) and needs aapt
        // and that framework-res path on the machine.
        return new ProcessBuilder("aapt", "package", "-f", "-M", "stubs/plugin/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath(),
                "--version-code", String.valueOf(versionCode), "--replace-version").inheritIO().start().waitFor();
    }

    /**
     * Resets singletons and deletes the installed plug-in, so a loop round cannot pass on the file
     * left by the round before.
     */
    private static void newStart() throws Exception {
        TestDevice.newProcess();
        Files.deleteIfExists(new File(RuntimeEnvironment.getApplication().getFilesDir(), "BmPlugin.apk").toPath());
    }

    @Test
    public void aNewerPluginIsDownloadedAndInstalled() throws Exception {
        // Update type 0 shows no update dialog, so openLoginDialog can wait for the login dialog
        // directly.
        serve(NEWER, 0);
        HostMainActivity activity = startIn(true);
        openLoginDialog(activity);

        // One start makes exactly one update check.
        assertEquals(1, server.checks());
        assertEquals(2, pluginVersion(activity));
        assertEquals(2, VirtualApkManager.getInstance(activity).getPlugin(PLUGIN).getPackageInfo().versionCode);
    }

    /** Robolectric keeps what it read of an APK path, so each case here is a start of its own. */
    private void forcedUpdate(String choice) throws Exception {
        // Update type 1 puts UpdateDialog in front of login.
        serve(NEWER, 1);
        HostMainActivity activity = startIn(true);
        activity.findViewById(R.id.login_button).performClick();
        until(() -> showingDialog() != null && showingDialog().getClass().getSimpleName().equals("UpdateDialog"));
        Dialog update = showingDialog();
        TextView title = update.getWindow().getDecorView().findViewWithTag("joke_host_title");
        TextView version = update.getWindow().getDecorView().findViewWithTag("joke_host_version");
        TextView content = update.getWindow().getDecorView().findViewWithTag("joke_host_content");
        // The tag is spelled as the dialog sets it.
        TextView cancel = update.getWindow().getDecorView().findViewWithTag("joke_host_cacel");
        assertTrue(title.getText().toString().startsWith("八门神器SDK服务更新"));
        assertEquals("V1.1", version.getText().toString());
        assertEquals("更新说明", content.getText().toString());
        assertEquals("下次再说", cancel.getText().toString());

        // choice is the tag of either the put-off or the confirm button. Both must end with the
        // dialog closed, version 2 installed and the login dialog shown.
        update.getWindow().getDecorView().findViewWithTag(choice).performClick();
        until(() -> showingDialog() != null && showingDialog().getClass().getSimpleName().equals("BmLoginDialog"));
        assertFalse(update.isShowing());
        assertEquals(2, pluginVersion(activity));
    }

    @Test
    public void aForcedUpdatePutOffStillDownloads() throws Exception {
        forcedUpdate("joke_host_cacel");
    }

    @Test
    public void aForcedUpdateConfirmedLoadsFromThePackageUrl() throws Exception {
        forcedUpdate("joke_host_confirm");
    }

    @Test
    public void noNewerPluginAServerErrorOrNoServerInstallTheLocalOne() throws Exception {
        // Three rounds: the same version served, a file the server cannot serve, and no server at
        // all. The null round must stay last, since it stops the server the round before started;
        // run first, server would still be null there.
        File[] served = {SAME, new File("target/server/missing.apk"), null};
        for (File apk : served) {
            newStart();
            if (apk != null) {
                serve(apk, 0);
            } else {
                server.stop();
                server = null;
            }
            HostMainActivity activity = startIn(true);
            openLoginDialog(activity);

            // The message names the failing round, with "null" for the round without a server.
            assertEquals(String.valueOf(apk), 1, pluginVersion(activity));
            assertTrue(VirtualApkManager.getInstance(activity).getPlugin(PLUGIN) != null);
        }
    }

    @Test
    public void aDownloadUnlikeItsMd5IsDroppedForTheLocalPlugin() throws Exception {
        // Serves a copy so the file can be rebuilt later without touching NEWER.
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served.apk");
        Files.copy(NEWER.toPath(), served.toPath());
        serve(served, 1);
        HostMainActivity activity = startIn(true);
        activity.findViewById(R.id.login_button).performClick();
        until(() -> showingDialog() != null && showingDialog().getClass().getSimpleName().equals("UpdateDialog"));
        // Rebuilt as version 3 after the update dialog shows, so the bytes downloaded on confirm
        // no longer match the MD5 the check announced, and the host must fall back to the local
        // plug-in.
        assertEquals(0, aapt(served, 3));

        showingDialog().getWindow().getDecorView().findViewWithTag("joke_host_confirm").performClick();
        until(() -> showingDialog() != null && showingDialog().getClass().getSimpleName().equals("BmLoginDialog"));
        // By its bytes: for a path rewritten in place, Robolectric can report an earlier file.
        assertArrayEquals(Files.readAllBytes(SAME.toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "BmPlugin.apk").toPath()));
    }

    @Test
    public void productionRequestsDoNotReachTheServer() throws Exception {
        serve(NEWER, 0);
        // In production the check never reaches this server (0 checks), and the local version 1 is
        // installed.
        HostMainActivity activity = startIn(false);
        openLoginDialog(activity);

        assertEquals(0, server.checks());
        assertEquals(1, pluginVersion(activity));
    }

    @Test
    public void aCrashIsKeptAndReportedAtTheNextStart() throws Exception {
        serve(NEWER, 0);
        startIn(true);
        // Calling the default handler directly imitates an uncaught crash without ending the test
        // thread; nothing may be posted yet.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new NumberFormatException("abc"));
        assertTrue(server.reports().isEmpty());

        // The kept report goes out only at the next start; until waits because the upload runs off
        // the main thread.
        TestDevice.newProcess();
        startIn(true);
        until(() -> !server.reports().isEmpty());

        Map<String, String> report = server.reports().get(0);
        assertEquals("180605", report.get("gameId"));
        assertTrue(report.get("logInfo").startsWith("java.lang.NumberFormatException"));
        assertEquals("2.8.0", report.get("versionCode"));
    }

    @Test
    public void noReportOrGameIdZeroPostsNothing() throws Exception {
        serve(NEWER, 0);
        HostMainActivity activity = startIn(true);
        // Game id 0 is set both before and after the crash. Neither start may post a report, nor
        // log the upload success message.
        BMApi.newInstance(activity, 0, "game");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        BMApi.newInstance(activity, 0, "game");
        // A fixed sleep, because nothing happening cannot be waited for with until; it gives any
        // upload time to show up.
        Thread.sleep(300);

        assertTrue(server.reports().isEmpty());
        assertFalse(logged("异常日志上传成功"));
    }

    @Test
    public void anOlderAssetLeavesTheCachedPluginWhichInstalls() throws Exception {
        Context context = startWithPermissions();
        // Puts version 2 in the cache while the asset is version 1, so syncing must keep the newer
        // cached file.
        Files.copy(NEWER.toPath(), new File(context.getFilesDir(), "BmPlugin.apk").toPath());
        PluginLoader.syncPluginVersions(context);
        assertEquals(2, pluginVersion(context));

        // A one-element array lets the callback lambda write the result.
        int[] result = {0};
        new PluginLoader().loadCachedPlugin(context, r -> result[0] = r);
        // 1 is the result reported when the cached version 2 is loaded, as the next assertion
        // confirms.
        assertEquals(1, result[0]);
        assertEquals(2, VirtualApkManager.getInstance(context).getPlugin(PLUGIN).getPackageInfo().versionCode);
    }

    @Test
    public void aNewerAssetReplacesTheCachedPlugin() throws Exception {
        Context context = startWithPermissions();
        // A version-0 file in the cache is older than the asset, so the sync copies the asset over
        // it and logs "copy:true".
        assertEquals(0, aapt(new File(context.getFilesDir(), "BmPlugin.apk"), 0));
        PluginLoader.syncPluginVersions(context);

        assertTrue(logged("copy:true"));
    }
}
