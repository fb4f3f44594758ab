/*
 * Declares static getters for string, int, long and boolean values with defaults, a setter, and
 * registration of a change callback. Every body throws a RuntimeException with the message
 * "Stub!", so any call that reaches this class fails.
 */
package android.os;

public class SystemProperties {
    public static String get(String key) {
        throw new RuntimeException("Stub!");
    }

    public static String get(String key, String defaultValue) {
        throw new RuntimeException("Stub!");
    }

    public static int getInt(String key, int defaultValue) {
        throw new RuntimeException("Stub!");
    }

    public static long getLong(String key, long defaultValue) {
        throw new RuntimeException("Stub!");
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        throw new RuntimeException("Stub!");
    }

    public static void set(String key, String val) {
        throw new RuntimeException("Stub!");
    }

    public static void addChangeCallback(Runnable callback) {
        throw new RuntimeException("Stub!");
    }
}
