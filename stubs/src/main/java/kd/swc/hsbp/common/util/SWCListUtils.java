/* Stand-in for the sibling module hsbp: null-safe list check. */
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCListUtils {

    private SWCListUtils() {
    }

    /** True for null or an empty collection. */
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
