/*
 * Runs last in the CAS filter chain and copies the validated CAS principal into the HTTP session
 * and the per-thread holder, so application code can read the login name, tenant and user details.
 * For each request with an assertion, it refreshes the tenant values and either reuses or rebuilds
 * the session's Y9User. It then continues the chain and finally clears both thread-local stores.
 */
package net.garvolor.filter;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.garvolor.Y9SsoThreadLocalHolder;
import net.garvolor.model.Y9User;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;

/**
 * sso登录拦截器
 */
public class Y9SsoCommonFilter implements Filter {
    @Override
    public void destroy() {}

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain chain)
        throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)sRequest;
        // getSession() creates a session when none exists, so every request reaching this filter
        // gets one.
        HttpSession session = req.getSession();
        // Null when no assertion was placed on this thread, in which case the request passes
        // through without touching the session.
        Assertion assertion = AssertionHolder.getAssertion();
        try {
            if (session != null && assertion != null) {
                AttributePrincipal ap = assertion.getPrincipal();
                saveToSession(ap, session);
            }
            chain.doFilter(sRequest, sResponse);
        } finally {
            AssertionHolder.clear();
            Y9SsoThreadLocalHolder.clear();
        }
    }

    /**
     * The login name is written to the session on every call, while the other session attributes
     * change only when the Y9User is rebuilt.
     */
    private void saveToSession(AttributePrincipal ap, HttpSession session) {
        String loginName = ap.getName();
        session.setAttribute("loginName", loginName);
        Map<String, Object> attrs = ap.getAttributes();
        // Each attribute must be a String or absent. Any other type throws ClassCastException
        // here, outside the try below, and the exception leaves doFilter.
        String tenantID = (String)attrs.get("tenantID");
        String tenantName = (String)attrs.get("tenantName");
        String tenantLoginName = (String)attrs.get("tenantLoginName");
        String personID = (String)attrs.get("personID");
        String CAID = (String)attrs.get("CAID");
        Object oSex = attrs.get("sex");
        // An absent sex becomes 1; otherwise its text is parsed, so "2" gives 2 and non-numeric
        // text throws NumberFormatException.
        Integer sex = (oSex == null) ? 1 : Integer.valueOf(oSex.toString());
        String email = (String)attrs.get("email");
        String mobile = (String)attrs.get("mobile");
        String dn = (String)attrs.get("dn");
        String guidPath = (String)attrs.get("guidPath");
        String name = (String)attrs.get("name");
        String parentID = (String)attrs.get("parentID");
        String IDNum = (String)attrs.get("IDNum");
        String avator = (String)attrs.get("avator");
        String personType = (String)attrs.get("personType");

        // Tenant values go to the thread on every request, even when the session user is reused.
        Y9SsoThreadLocalHolder.setTenantId(tenantID);
        Y9SsoThreadLocalHolder.setTenantName(tenantName);
        Y9SsoThreadLocalHolder.setTenantLoginName(tenantLoginName);

        boolean updateSession = false;
        Y9User y9User = (Y9User)session.getAttribute("y9User");
        // The session user is rebuilt when none exists or when its login name differs from the
        // principal's, such as another account signing in on the same session. Otherwise the
        // stored object is reused as it is, and its session tenant attributes are not refreshed.
        if (y9User == null) {
            updateSession = true;
        } else {
            Y9SsoThreadLocalHolder.setUser(y9User);
            if (!loginName.equals(y9User.getLoginName())) {
                updateSession = true;
            }
        }
        if (updateSession) {
            try {
                Y9User user = new Y9User();
                // Each rebuild draws a new id, a random UUID with its hyphens removed (32 hex
                // characters), so the id changes whenever the user is rebuilt.
                user.setId(UUID.randomUUID().toString().replaceAll("-", ""));
                user.setTenantID(tenantID);
                user.setTenantName(tenantName);
                user.setTenantLoginName(tenantLoginName);
                user.setPersonID(personID);
                user.setLoginName(loginName);
                user.setCAID(CAID);
                user.setEmail(email);
                user.setMobile(mobile);
                user.setDn(dn);
                user.setGuidPath(guidPath);
                user.setSex(sex == null ? 0 : sex);
                user.setName(name);
                user.setParentID(parentID);
                user.setIDNum(IDNum);
                user.setAvator(avator);
                user.setPersonType(personType);

                session.setAttribute("y9User", user);

                Y9SsoThreadLocalHolder.setUser(user);

                session.setAttribute("tenantName", tenantName);
                session.setAttribute("loginName", loginName);
                session.setAttribute("tenantId", tenantID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
