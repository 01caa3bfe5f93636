/* Stand-in for the ERP platform (kd.bos): the trace id of the current request. */
package kd.bos.trace.util;

import java.util.UUID;

import kd.bos.context.RequestContext;

public final class TraceIdUtil {

    private TraceIdUtil() {
    }

    /** The bound context's trace id; a context without one is given a new one. */
    public static String getCurrentTraceIdString() {
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getTraceId() != null) {
            return rc.getTraceId();
        }
        String traceId = UUID.randomUUID().toString().replace("-", "");
        if (rc != null) {
            rc.setTraceId(traceId);
        }
        return traceId;
    }
}
