/*
 * Static Java-callable wrappers over Kotlin's StringsKt extension functions. Each one takes a
 * bitmask that picks, parameter by parameter, either the caller's argument or the default of the
 * Kotlin parameter.
 */
package q4;

import kotlin.text.StringsKt;

abstract class m_2 extends l_2 {

    // In each mask form, bit n set gives value parameter n its default, counted from bit 0 after
    // the text, as in l_2.f. The marker argument is unused.

    public static String C(String text, char ch, String other, int mask, Object marker) {
        // Example: C("a.b", '.', "x", 2, null) gives "a". For "ab" there is no dot, so mask 2
        // returns "ab" and mask 0 returns "x".
        return StringsKt.substringBefore(text, ch, (mask & 2) != 0 ? text : other);
    }

    public static String D(String text, String first, String second, int mask, Object marker) {
        return StringsKt.substringBefore(text, first, (mask & 2) != 0 ? text : second);
    }

    public static CharSequence E(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static boolean h(CharSequence text, CharSequence other, boolean flag, int mask, Object marker) {
        return StringsKt.contains(text, other, (mask & 2) != 0 ? false : flag);
    }

    public static int n(CharSequence text, char ch, int index, boolean flag, int mask, Object marker) {
        // Mask 2 searches from index 0 and mask 4 compares case-sensitively, so a mask of 6
        // ignores both index and flag.
        return StringsKt.indexOf(text, ch, (mask & 2) != 0 ? 0 : index, (mask & 4) != 0 ? false : flag);
    }

    public static int t(CharSequence text, String other, int index, boolean flag, int mask, Object marker) {
        // With bit 2 the backward search starts at the last index and so covers the whole text;
        // for empty text that index is -1.
        return StringsKt.lastIndexOf(text, other, (mask & 2) != 0 ? StringsKt.getLastIndex(text) : index, (mask & 4) != 0 ? false : flag);
    }

    public static String x(String text, String first, String second, int mask, Object marker) {
        return StringsKt.substringAfter(text, first, (mask & 2) != 0 ? text : second);
    }

    public static String z(String text, char ch, String other, int mask, Object marker) {
        return StringsKt.substringAfterLast(text, ch, (mask & 2) != 0 ? text : other);
    }
}
