/* Stand-in for the ERP platform (kd.bos): the request context, bound per thread. */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    /** Inherited by threads started while a context is bound, as pool threads of the host are. */
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String userId;
    private String userAgent;
    private String client;
    private String traceId;
    private String globalSessionId;
    private long orgId;
    private Lang lang = Lang.zh_CN;

    /** The context bound to this thread, or null when none is bound. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** A new, unbound context; {@code newTrace} gives it a fresh trace id. */
    public static RequestContext create(boolean newTrace) {
        RequestContext rc = new RequestContext();
        if (newTrace) {
            rc.traceId = UUID.randomUUID().toString().replace("-", "");
        }
        return rc;
    }

    /** Binds a copy of the given context to the current thread and returns the copy. */
    public static RequestContext copyAndSet(RequestContext source) {
        if (source == null) {
            CURRENT.remove();
            return null;
        }
        RequestContext rc = new RequestContext();
        rc.tenantId = source.tenantId;
        rc.tenantCode = source.tenantCode;
        rc.accountId = source.accountId;
        rc.userId = source.userId;
        rc.userAgent = source.userAgent;
        rc.client = source.client;
        rc.traceId = source.traceId;
        rc.globalSessionId = source.globalSessionId;
        rc.orgId = source.orgId;
        rc.lang = source.lang;
        CURRENT.set(rc);
        return rc;
    }

    static void bind(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /** The user id as a number; 0 when no numeric user is set. */
    public long getCurrUserId() {
        if (userId == null || userId.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
