/*
 * String comparison helpers for null-aware equality, region matching and prefix tests, each either
 * case-sensitive or case-insensitive. f applies the mask convention used by callers and then
 * delegates to e, which uses d for case-insensitive prefixes.
 */
package q4;

import kotlin.jvm.internal.Intrinsics;

abstract class l_2 extends k_2 {
    
    
    public static boolean c(String text, String other, boolean ignoreCase) {
        if (text == null) {
            return other == null;
        }
        return !ignoreCase ? text.equals(other) : text.equalsIgnoreCase(other);
    }



    public static final boolean d( String text,  int offset, String other, int otherOffset, int length,  boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        return !ignoreCase ? text.regionMatches(offset, other, otherOffset, length) : text.regionMatches(ignoreCase, offset, other, otherOffset, length);
    }

    public static final boolean e( String text,  String prefix,  boolean ignoreCase) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        if (!ignoreCase) {
            return text.startsWith(prefix);
        }
        // Compares the first prefix.length() characters; if the prefix is longer than text,
        // regionMatches returns false.
        return d(text, 0, prefix, 0, prefix.length(), ignoreCase);
    }

  
    /**
     * Bit 2 of mask replaces ignoreCase with false, so mask 2 with ignoreCase true still compares
     * case-sensitively; marker is not read.
     */
    public static boolean f(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return e(text, prefix, (mask & 2) != 0 ? false : ignoreCase);
    }


}
