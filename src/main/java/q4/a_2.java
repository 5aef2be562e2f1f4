package q4;

import kotlin.text.CharsKt;

abstract class a_2 {


    /**
     * Throws IllegalArgumentException for a radix outside 2..36.
     */
    public static int a(int radix) {
        return CharsKt.checkRadix(radix);
    }

    /**
     * Returns -1 when the character is not a digit in the radix.
     */
    public static int b(char ch, int radix) {
        return CharsKt.digitOf(ch, radix);
    }
}
