/*
 * Static helpers that write debug and error lines to the Android log under one shared tag. Each
 * message is prefixed with "-->> ", and the class variants also add the simple name of the class
 * passed in; exceptions bypass the log and go to standard error.
 */
package app.utils;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class AppLogger {

    private static String TAG = "WallePop";
    public static final AppLogger INSTANCE = new AppLogger();

    private AppLogger() {
    }

    public static void debug(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Log.d(TAG, "-->> " + msg);
    }

    public static void debugWithClass(String msg, Class<?> aClass) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Intrinsics.checkNotNullParameter(aClass, "aClass");
        Log.d(TAG, "-->> " + aClass.getSimpleName() + " : " + msg);
    }

    public static void errorWithClass(String msg, Class<?> aClass) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Intrinsics.checkNotNullParameter(aClass, "aClass");
        Log.e(TAG, "-->> " + aClass.getSimpleName() + " : " + msg);
    }

    public static void logException(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "e");

        // Wraps the throwable as the cause of a new Exception, so the printed trace starts here
        // and shows the original below a "Caused by" line.
        new Exception(throwable).printStackTrace();
    }

}
