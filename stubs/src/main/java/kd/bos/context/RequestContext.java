/*
 * Stand-in for the platform's request context: who runs the current request (user id and name,
 * tenant, account, org), in which language, under which trace id. One context is current for the
 * whole process, so task threads see the one the host set; the host fills it through the setters.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile RequestContext current;

    private long currUserId;
    private String userName;
    private Lang lang = Lang.zh_CN;
    private String traceId;
    private String tenantId;
    private String accountId;
    private long orgId;

    /** The current context; an empty one (no user, language zh_CN) until the host sets one. */
    public static RequestContext get() {
        RequestContext ctx = current;
        if (ctx == null) {
            synchronized (RequestContext.class) {
                if (current == null) {
                    current = new RequestContext();
                }
                ctx = current;
            }
        }
        return ctx;
    }

    /** Makes the given context the current one. */
    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang == null ? Lang.zh_CN : lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
