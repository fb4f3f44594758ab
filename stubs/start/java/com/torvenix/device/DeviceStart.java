/*
 * Stand-in for the device's part of the start: Robolectric plays the Android device. It creates
 * the app as Android does (the Application from the manifest, then the launcher activity), reads
 * commands on standard input and prints, after each one has settled, the front window's views,
 * new toasts and new log lines. The app's files, preferences, external storage and granted
 * permissions are kept in a folder (-Ddevice.data, default target/device) between starts. With
 * -Dserver.apk and http.proxyPort set, it starts the update server stand-in on that port first.
 *
 * Commands: tap <id name, text or tag> | type <field> <text> | allow | deny | back
 */
package com.torvenix.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenix.HostMainActivity;
import com.torvenix.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

public class DeviceStart {

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The emulated platform's own complaints, left out of the app's log. */
    private static final Set<String> FRAMEWORK_TAGS = new HashSet<>(Arrays.asList(
            "AconfigFlags", "OverlayConfig", "WindowOnBackDispatcher"));

    public static void main(String[] args) throws IOException {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        String serverApk = System.getProperty("server.apk");
        if (serverApk != null && Integer.getInteger("http.proxyPort") != null) {
            int type = Integer.getInteger("server.updateType", 0);
            new UpdateServer(new File(serverApk), type, System.getProperty("server.updateContent", ""))
                    .start(Integer.getInteger("http.proxyPort"));
            System.out.println("server: on 127.0.0.1:" + Integer.getInteger("http.proxyPort") + ", updateType " + type);
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println("device: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Answers the activity's pending permission request as the system's dialog does, granting the
     * permissions when allowed. Returns the names answered, or null when none is pending.
     */
    public static String[] answerPermissions(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || !REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return null;
        }
        shadow.getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        // Every named permission gets the same answer, unlike Android's dialog, which asks for
        // each permission group in turn and can allow some while denying others.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, answer);
        return names;
    }

    /** The dialog shown last that still shows: the front window over the activity. */
    public static Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        private final File state = new File(System.getProperty("device.data", "target/device")).getAbsoluteFile();
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Set<String> granted = new java.util.TreeSet<>();
        private Set<Thread> baseline;
        private volatile boolean inputEnded;
        private Application app;
        private int toasts;
        private int logs;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
            restore();
            keepOnExit();
            act(() -> activities.add(Robolectric.buildActivity(HostMainActivity.class).setup()));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    System.out.println("> " + command);
                    act(() -> execute(command));
                }
            }
            inputEnded = true;
            save();
        }

        /** When the app ends the process, its data is kept first (hooks run too late for that). */
        @SuppressWarnings("removal")
        private void keepOnExit() {
            System.setSecurityManager(new SecurityManager() {
                // Every permission check passes, unlike the platform's SecurityManager, which
                // throws for actions its policy does not grant; checkExit never throws, so
                // System.exit still ends the process once the data is saved.
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    if (!inputEnded) {
                        System.out.println("device: the app ended its process");
                        save();
                    }
                }
            });
        }

        private void act(ThrowingRunnable action) {
            try {
                action.run();
                settle();
            } catch (Throwable e) {
                // As on a device: the thread's uncaught-exception handler gets it, the process ends.
                report();
                System.out.println("device: the app crashed: " + e);
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (handler != null) {
                    handler.uncaughtException(Thread.currentThread(), e);
                }
                save();
                System.exit(1);
            }
            report();
        }

        private void execute(String command) throws Exception {
            String[] words = command.split(" ", 3);
            switch (words[0]) {
                case "tap":
                    View target = find(frontRoot(), command.substring(4).trim());
                    if (target == null) {
                        System.out.println("device: no view " + command.substring(4).trim());
                    } else {
                        target.performClick();
                    }
                    break;
                case "type":
                    View field = words.length > 1 ? find(frontRoot(), words[1]) : null;
                    if (field instanceof EditText) {
                        ((EditText) field).setText(words.length > 2 ? words[2] : "");
                    } else {
                        System.out.println("device: no field " + (words.length > 1 ? words[1] : ""));
                    }
                    break;
                case "allow":
                case "deny":
                    answerPermissions(words[0].equals("allow"));
                    break;
                case "back":
                    back();
                    break;
                default:
                    System.out.println("device: commands are tap <view>, type <field> <text>, allow, deny, back");
            }
        }

        private void answerPermissions(boolean allow) {
            String[] names = DeviceStart.answerPermissions(front(), allow);
            if (names == null) {
                System.out.println("device: no permission request");
            } else if (allow) {
                granted.addAll(Arrays.asList(names));
            }
        }

        private void back() {
            Dialog dialog = showingDialog();
            if (dialog != null) {
                dialog.onBackPressed();
                return;
            }
            Activity activity = front();
            activity.onBackPressed();
        }

        /** Runs the app's posted messages and waits for its worker threads until all is quiet. */
        private void settle() throws Exception {
            long deadline = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                startActivities();
                List<Thread> workers = new ArrayList<>();
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    // A device does not wait for worker threads, but settling here does: up to 30
                    // seconds in all, for each live thread that started after the session began
                    // and whose name has the default Thread- prefix. Threads named otherwise, or
                    // still running at the deadline, keep running while the next command is read.
                    if (t.isAlive() && !baseline.contains(t) && t.getName().startsWith("Thread-")) {
                        workers.add(t);
                    }
                }
                if (workers.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                    break;
                }
                for (Thread t : workers) {
                    t.join(100);
                }
            }
            while (!activities.isEmpty() && activities.get(activities.size() - 1).get().isFinishing()) {
                activities.remove(activities.size() - 1).pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }

        /** Starts, as the front window, the activities that the app started by class name. */
        private void startActivities() throws ClassNotFoundException {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Unlike Android, which resolves an implicit intent through the package manager,
                // an intent without a component is dropped here, and so is the permission request.
                // The component's class is loaded by name from the class path, whatever package
                // the component names.
                if (intent.getComponent() == null || REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    continue;
                }
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (!activities.isEmpty()) {
                    activities.get(activities.size() - 1).pause().stop();
                }
                activities.add(Robolectric.buildActivity(type, intent).setup());
            }
        }

        private Activity front() {
            return activities.get(activities.size() - 1).get();
        }

        private View frontRoot() {
            Dialog dialog = showingDialog();
            return dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
        }

        private View find(View view, String key) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (key.equals(idName(view)) || key.equals(String.valueOf(view.getTag()))
                    || (view instanceof TextView && (key.contentEquals(((TextView) view).getText())
                    || (view instanceof EditText && key.contentEquals(String.valueOf(((EditText) view).getHint())))))) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), key);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private void report() {
            Dialog dialog = showingDialog();
            if (activities.isEmpty()) {
                System.out.println("[no window]");
            } else {
                System.out.println("[" + (dialog != null ? dialog.getClass().getSimpleName() + " over " : "")
                        + front().getClass().getSimpleName() + "]");
                print(frontRoot(), "  ");
                ShadowActivity.IntentForResult request = shadowOf(front()).peekNextStartedActivityForResult();
                if (request != null && REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                    System.out.println("permission request: "
                            + Arrays.toString(request.intent.getStringArrayExtra(PERMISSION_NAMES)) + " (allow / deny)");
                }
            }
            List<Toast> shownToasts = shadowOf(app).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++) {
                System.out.println("toast: " + toastText(shownToasts.get(toasts)));
            }
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++) {
                ShadowLog.LogItem item = items.get(logs);
                // Verbose and debug lines are left out, unlike logcat, which shows them too.
                if (item.type < android.util.Log.INFO || FRAMEWORK_TAGS.contains(item.tag)) {
                    continue;
                }
                System.out.println("log: " + "VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg);
            }
            System.out.flush();
        }

        private void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = idName(view);
            Object tag = view.getTag();
            if (id != null || tag instanceof String || view instanceof TextView) {
                StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
                if (id != null) {
                    line.append(" #").append(id);
                }
                if (tag instanceof String) {
                    line.append(" tag=").append(tag);
                }
                if (view instanceof TextView) {
                    line.append(" \"").append(((TextView) view).getText()).append('"');
                    if (view instanceof EditText && ((EditText) view).getHint() != null) {
                        line.append(" hint=\"").append(((EditText) view).getHint()).append('"');
                    }
                }
                System.out.println(line);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }

        private String idName(View view) {
            if (view.getId() == View.NO_ID) {
                return null;
            }
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static String toastText(Toast toast) {
            try {
                Field text = Shadow.extract(toast).getClass().getDeclaredField("text");
                text.setAccessible(true);
                return String.valueOf(text.get(Shadow.extract(toast)));
            } catch (ReflectiveOperationException e) {
                return "?";
            }
        }

        private File[] places() {
            return new File[] {app.getDataDir(), Environment.getExternalStorageDirectory()};
        }

        private void restore() throws IOException {
            File[] places = places();
            for (int i = 0; i < places.length; i++) {
                copy(new File(state, "place" + i).toPath(), places[i].toPath());
            }
            File file = new File(state, "granted-permissions");
            if (file.isFile()) {
                granted.addAll(Files.readAllLines(file.toPath()));
                shadowOf(app).grantPermissions(granted.toArray(new String[0]));
            }
        }

        private synchronized void save() {
            try {
                File[] places = places();
                for (int i = 0; i < places.length; i++) {
                    Path saved = new File(state, "place" + i).toPath();
                    delete(saved);
                    copy(places[i].toPath(), saved);
                }
                Files.write(new File(state, "granted-permissions").toPath(), granted);
            } catch (Exception e) {
                System.out.println("device: could not keep the app's data: " + e);
            }
        }

        private static void copy(Path from, Path to) throws IOException {
            if (!Files.exists(from)) {
                return;
            }
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }

        private static void delete(Path path) throws IOException {
            if (!Files.exists(path)) {
                return;
            }
            try (Stream<Path> paths = Files.walk(path)) {
                for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
