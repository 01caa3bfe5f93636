/* Stand-in for the sibling module hsbp: null-safe string checks. */
package kd.swc.hsbp.common.util;

public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    /** True for null and "". */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
