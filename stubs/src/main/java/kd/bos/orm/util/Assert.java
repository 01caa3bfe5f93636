/* Stand-in for the ERP platform (kd.bos): argument checks. */
package kd.bos.orm.util;

public final class Assert {

    private Assert() {
    }

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The argument must not be null.");
        }
    }
}
