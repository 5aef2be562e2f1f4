/*
 * Static entry points that forward each call unchanged to the same-named method in k_2, l_2 or
 * m_2, keeping no state. The mask and marker arguments are passed through as given, so the target
 * method decides what they mean.
 */
package q4;

public abstract class c_2 extends o_2 {

    public static String C(String text, char ch, String other, int mask, Object marker)  {
        return m_2.C(text, ch, other, mask, marker);
    }

    public static String D(String text, String first, String second, int mask, Object marker)  {
        return m_2.D(text, first, second, mask, marker);
    }

    public static CharSequence E(CharSequence text) {
        return m_2.E(text);
    }

    /**
     * Parses text as a base-10 Long, giving null instead of an exception for empty, malformed or
     * out-of-range input.
     */
    public static Long a(String text) {
        return k_2.a(text);
    }

    /**
     * Two nulls are equal; a null and a non-null string are not.
     */
    public static boolean c(String text, String other,  boolean ignoreCase) {
        return l_2.c(text, other, ignoreCase);
    }

    /**
     * When bit 2 of mask is set, the prefix check is case-sensitive whatever ignoreCase says.
     */
    public static boolean f(String text, String prefix,  boolean ignoreCase, int mask, Object marker)  {
        return l_2.f(text, prefix, ignoreCase, mask, marker);
    }

    public static boolean h(CharSequence text, CharSequence other,  boolean flag, int mask, Object marker)  {
        return m_2.h(text, other, flag, mask, marker);
    }

    public static int n(CharSequence text, char ch, int index,  boolean flag, int mask, Object marker)  {
        return m_2.n(text, ch, index, flag, mask, marker);
    }

    public static int t(CharSequence text, String other, int index,  boolean flag, int mask, Object marker)  {
        return m_2.t(text, other, index, flag, mask, marker);
    }

    public static String x(String text, String first, String second, int mask, Object marker)  {
        return m_2.x(text, first, second, mask, marker);
    }

    public static String z(String text, char ch, String other, int mask, Object marker)  {
        return m_2.z(text, ch, other, mask, marker);
    }
}
