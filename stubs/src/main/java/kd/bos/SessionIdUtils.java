/* Stand-in for the ERP platform (kd.bos): session id generation. */
package kd.bos;

import java.util.UUID;

public final class SessionIdUtils {

    private SessionIdUtils() {
    }

    public static String newSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
