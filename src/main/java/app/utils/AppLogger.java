package app.utils;

import android.util.Log;

import app.collections.i_2;

/**
 * Every message goes to logcat under one tag with a "-->>" prefix. The class variants put the
 * class's simple name before the text.
 */
public final class AppLogger {

    private static String TAG = "WallePop";
    public static final AppLogger INSTANCE = new AppLogger();

    private AppLogger() {
    }

    public static void debug(String msg) {
        i_2.e(msg, "msg");
        Log.d(TAG, "-->> " + msg);
    }

    public static void debugWithClass(String msg, Class<?> aClass) {
        i_2.e(msg, "msg");
        i_2.e(aClass, "aClass");
        Log.d(TAG, "-->> " + aClass.getSimpleName() + " : " + msg);
    }

    public static void errorWithClass(String msg, Class<?> aClass) {
        i_2.e(msg, "msg");
        i_2.e(aClass, "aClass");
        Log.e(TAG, "-->> " + aClass.getSimpleName() + " : " + msg);
    }

    public static void logException(Throwable throwable) {
        i_2.e(throwable, "e");

        // The wrapper puts this call site on top of the printed trace and keeps the original as
        // its cause. It prints to stderr, not through Log.
        new Exception(throwable).printStackTrace();
    }

}
