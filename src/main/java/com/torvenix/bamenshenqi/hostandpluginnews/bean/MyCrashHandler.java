/*
 * Installs a process-wide default uncaught-exception handler that saves one report per crash to a
 * single file in the app's files dir, overwriting any earlier report, and lets the app read that
 * report back later. Call getInstance first, then init; init must run before a crash so that the
 * context exists. After saving, the handler always passes the exception on to the handler it
 * replaced, so normal crash handling still happens.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the last uncaught exception of the game as a CarshReportEntity in the app's files, then
 * hands the exception on to the handler that was installed before.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String REPORT_FILE = "bm_crash_report";
    /**
     * Created lazily; the synchronized getInstance keeps two threads from each building one.
     */
    private static MyCrashHandler instance;

    private int gameId;
    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    private MyCrashHandler() {
    }

    /** The one handler of the process, now for the given game. */
    public static synchronized MyCrashHandler getInstance(int gameId) {
        if (instance == null) {
            instance = new MyCrashHandler();
        }
        // Runs even when the instance already exists, so the last caller's game wins:
        // getInstance(5) followed by getInstance(7) writes 7 into every later report.
        instance.gameId = gameId;
        return instance;
    }

    public void init(Context ctx) {
        // The application context lives as long as the process, so it stays valid for the file and
        // package lookups made at crash time.
        context = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Guards against a repeated init: without it, a second call would store this handler as
        // previous, and forwarding would then call itself forever.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Any failure while building or writing the report is only logged, so the exception still
        // reaches previous.
        try {
            serialization(buildReport(throwable));
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "异常日志保存失败：" + e.getMessage());
        }
        // previous is null when no default handler existed before init; then the exception stops
        // here.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private CarshReportEntity buildReport(Throwable throwable) throws Exception {
        StringWriter trace = new StringWriter();
        // printStackTrace writes the whole chain, causes included, into the StringWriter.
        throwable.printStackTrace(new PrintWriter(trace));
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The error code is always 1, and the package name serves as the source.
        return new CarshReportEntity(context.getPackageName(), Build.MODEL, Build.VERSION.RELEASE, gameId,
                info.versionName, info.versionCode, 1, trace.toString());
    }

    private void serialization(CarshReportEntity entity) throws IOException {
        // FileOutputStream truncates the file first, so only the latest crash is ever kept.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(reportFile()))) {
            out.writeObject(entity);
        }
    }

    /** The kept report, or null when there is none. */
    public CarshReportEntity deSerialization() throws IOException, ClassNotFoundException {
        // A null context means init never ran; without this check, reportFile would throw a
        // NullPointerException.
        if (context == null || !reportFile().exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(reportFile()))) {
            // Reading does not delete the file, so the same report keeps coming back until a new
            // crash overwrites it.
            return (CarshReportEntity) in.readObject();
        }
    }

    private File reportFile() {
        return new File(context.getFilesDir(), REPORT_FILE);
    }
}
