/* Stand-in for the ERP platform (kd.bos): binds a request context to the current thread. */
package kd.bos.context;

public final class RequestContextThreadBinder {

    private RequestContextThreadBinder() {
    }

    public static void bind(RequestContext rc) {
        RequestContext.bind(rc);
    }
}
