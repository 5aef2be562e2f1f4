package app.collections;

import kotlin.jvm.internal.Intrinsics;

/**
 * Hands each call on to Kotlin's Intrinsics.
 */
public final class i_2 {

    private i_2() {
    }

    public static void e(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static int g(int thisVal, int anotherVal) {
        return Intrinsics.compare(thisVal, anotherVal);
    }
}
