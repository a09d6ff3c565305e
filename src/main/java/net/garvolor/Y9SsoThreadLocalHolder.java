/*
 * Keeps the current request's tenant details, position id and user in static per-thread slots, so
 * code on the request thread can read them without passing them along. Y9SsoCommonFilter fills the
 * tenant and user slots during a request and calls clear in a finally block. Without that, pooled
 * threads would carry one request's values into the next.
 */
package net.garvolor;

import net.garvolor.model.Y9User;

/**
 * Y9 单点公共信息
 */
public abstract class Y9SsoThreadLocalHolder {
    private static final ThreadLocal<String> tenantLoginNameHolder = new ThreadLocal<>();
    private static final ThreadLocal<String> tenantNameHolder = new ThreadLocal<>();
    private static final ThreadLocal<String> tenantIdHolder = new ThreadLocal<>();

    private static final ThreadLocal<Y9User> userHolder = new ThreadLocal<>();
    private static final ThreadLocal<String> positionIdHolder = new ThreadLocal<>();

    public static void setTenantLoginName(String tenantLoginName) {
        tenantLoginNameHolder.set(tenantLoginName);
    }

    /**
     * Each getter returns null on a thread where its setter has not been called since the last
     * clear.
     */
    public static String getTenantLoginName() {
        return tenantLoginNameHolder.get();
    }

    public static void setTenantName(String tenantName) {
        tenantNameHolder.set(tenantName);
    }

    public static String getTenantName() {
        return tenantNameHolder.get();
    }

    public static void setTenantId(String tenantId) {
        tenantIdHolder.set(tenantId);
    }

    public static String getTenantId() {
        return tenantIdHolder.get();
    }

    public static void setPositionId(String positionId) {
        positionIdHolder.set(positionId);
    }

    public static String getPositionId() {
        return positionIdHolder.get();
    }

    public static void setUser(Y9User y9User) {
        userHolder.set(y9User);
    }

    public static Y9User getUser() {
        return userHolder.get();
    }

    /**
     * Calls remove rather than set(null), so the thread's map drops the entries entirely.
     */
    public static void clear() {
        tenantLoginNameHolder.remove();
        tenantNameHolder.remove();
        tenantIdHolder.remove();
        positionIdHolder.remove();

        userHolder.remove();
    }

}
