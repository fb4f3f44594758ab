/*
 * Drives the host app under Robolectric as a device and its user would. It starts
 * HostMainActivity, grants permissions, finds dialogs and their views by tag, and resets the app's
 * singletons. Every step that sets off UI work idles the main looper afterwards, so posted
 * callbacks have run before the test looks. until polls for results that arrive from worker
 * threads. login builds on openLoginDialog, type and tap. newProcess must run between starts so
 * the next start builds fresh singletons.
 */
package com.torvenix;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.torvenix.device.DeviceStart;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the device and its user would, and a fresh process for each test. */
final class TestDevice {

    /**
     * VirtualApkManager keys loaded plug-ins by this package name, so tests look the plug-in up
     * with getPlugin(PLUGIN).
     */
    static final String PLUGIN = "com.torvenix.bamenshenqi.pluginpaysdk";
    /**
     * startWithPermissions grants all three at once, before the activity exists.
     */
    static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    private TestDevice() {
    }

    static HostMainActivity start() {
        // setup() takes the activity through create, start and resume; the idle then runs whatever
        // those steps posted to the main thread.
        HostMainActivity activity = Robolectric.buildActivity(HostMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A start on a device where the permissions were granted before. */
    static HostMainActivity startWithPermissions() {
        // Granting before the start means the host's permission check passes at once, so no
        // permission request is pending.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return start();
    }

    /** Runs the main thread's messages until the condition holds, as the app's worker threads finish. */
    static void until(BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time. Each round idles first, so a result a
        // worker posted to the main thread is handled before the condition is read.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep hands the CPU to the app's worker threads between rounds instead
                // of spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed and looping on.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Answers the pending permission request as the system's dialog does. */
    static void answerPermissions(Activity activity, boolean allow) {
        DeviceStart.answerPermissions(activity, allow);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String message) {
        // Matches the whole message exactly; logs() matches by prefix instead.
        return ShadowLog.getLogs().stream().anyMatch(item -> message.equals(item.msg));
    }

    static List<String> logs(String prefix) {
        // Keeps the messages in the order they were logged.
        return ShadowLog.getLogs().stream().map(item -> item.msg).filter(msg -> msg.startsWith(prefix))
                .collect(Collectors.toList());
    }

    static Dialog showingDialog() {
        return DeviceStart.showingDialog();
    }

    /**
     * findViewWithTag gives null for an unknown tag, so a wrong tag fails here with a
     * NullPointerException.
     */
    static void type(Dialog dialog, String tag, String text) {
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    static void tap(Dialog dialog, String tag) {
        View view = dialog.getWindow().getDecorView().findViewWithTag(tag);
        view.performClick();
        // Idles so the work the click handler posted has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps login and waits for the plug-in's login dialog. */
    static Dialog openLoginDialog(HostMainActivity activity) {
        activity.findViewById(com.torvenix.bamenshenqi.paysdk.R.id.login_button).performClick();
        // Waits for the login dialog in particular, not just any dialog, because another dialog
        // such as UpdateDialog can show first.
        until(() -> showingDialog() != null && showingDialog().getClass().getSimpleName().equals("BmLoginDialog"));
        return showingDialog();
    }

    /** Taps login and logs in the account in the plug-in's dialog. */
    static void login(HostMainActivity activity, String account, String birthday) {
        Dialog dialog = openLoginDialog(activity);
        type(dialog, "account", account);
        type(dialog, "birthday", birthday);
        // tap idles afterwards, so the login result has been delivered when this returns.
        tap(dialog, "login");
    }

    /** Clears what a new process would not have: the app's singletons outlive a test in Robolectric. */
    static void newProcess() throws ReflectiveOperationException {
        // Each singleton field is set back to null, so the next getInstance builds a new object,
        // as a new process would.
        clear("com.torvenix.didi.virtualapk.VirtualApkManager", "instance");
        clear("com.torvenix.sdk.BroadcastHelper", "sInstance");
        clear("com.torvenix.sdk.DownloadBean", "instance");
    }

    private static void clear(String className, String fieldName) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on that exact class. The null target in set
        // works only for static fields; an instance field would throw.
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
