/* Stand-in for the ERP platform (kd.bos): string check of the print module. */
package kd.bos.print.core.ctrl.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
