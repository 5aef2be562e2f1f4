/*
 * Parses a string into a Long in a given radix, returning null for empty text, a lone sign, an
 * invalid digit or a value outside the long range. Digits are accumulated as a negative number,
 * which is negated at the end for non-negative results.
 */
package q4;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

abstract class k_2 extends j_2 {
    
    
    public static Long a(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        return b(text, 10);
    }

    public static final Long b(String text, int radix)  {
        Intrinsics.checkNotNullParameter(text, "<this>");
        // Throws IllegalArgumentException for a radix outside 2 to 36.
        CharsKt.checkRadix(radix);
        int length = text.length();
        if (length == 0) {
            return null;
        }
        int start = 0;
        char firstChar = text.charAt(0);
        // Any first character below '0' is treated as a possible sign; only '-' and '+' are
        // accepted.
        boolean negative = Intrinsics.compare(firstChar, 48) < 0;
        // The running total may not go below this bound: -Long.MAX_VALUE for positive input, or
        // Long.MIN_VALUE after a leading '-'. So "-9223372036854775808" parses, but
        // "9223372036854775808" gives null.
        long limit = -Long.MAX_VALUE;
        if (negative) {
            if (length == 1) {
                return null;
            }
            if (firstChar == '-') {
                limit = Long.MIN_VALUE;
                start = 1;
            } else {
                if (firstChar != '+') {
                    return null;
                }
                start = 1;
                negative = false;
            }
        }
        // Long.MIN_VALUE / 36; the value is accumulated as a negative number to cover Long.MIN_VALUE.
        long multiplyLimit = -256204778801521550L;
        long result = 0;
        for (int index = start; index < length; index++) {
            int digit = CharsKt.digitOf(text.charAt(index), radix);
            if (digit < 0) {
                return null;
            }
            // The first time the total passes the radix-36 bound, the bound is recomputed for the
            // actual radix; passing it again means the next multiplication would overflow, so null
            // is returned.
            if (result < multiplyLimit) {
                if (multiplyLimit != -256204778801521550L) {
                    return null;
                }
                multiplyLimit = limit / radix;
                if (result < multiplyLimit) {
                    return null;
                }
            }
            long multiplied = result * radix;
            long digitValue = digit;
            if (multiplied < limit + digitValue) {
                return null;
            }
            // Example "12" in radix 10: the total goes 0, -1, -12, and the final negation gives
            // 12.
            result = multiplied - digitValue;
        }
        return negative ? Long.valueOf(result) : Long.valueOf(-result);
    }




}
