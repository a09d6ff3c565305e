/*
 * Registers the CAS client pipeline when the servlet container starts: one single sign-out session
 * listener and six filters, all mapped to the same URL pattern. The constructor reads the settings
 * once from application.properties on the classpath, and each missing key falls back to a
 * localhost default. onStartup then copies those settings into the filters' init parameters. The
 * filters are added in chain order, so Y9SsoCommonFilter comes last and sees the assertion that
 * the earlier CAS filters have validated and published.
 */
package net.garvolor;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;

import net.garvolor.filter.Y9SsoCommonFilter;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.jasig.cas.client.util.AssertionThreadLocalFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;

/**
 * The container hands onStartup a set of classes because of this annotation, but that set is never
 * read, so registration is the same whatever it holds.
 */
@HandlesTypes({Y9SsoCommonFilter.class})
public class Y9ServletContainerInitializer implements ServletContainerInitializer {
    // Holds the loaded application.properties and is filled before any field below is read,
    // because the constructor loads it first.
    private Properties properties;
    private String systemName;
    private String serverName;
    private String casServerUrlPrefix;
    private String casServerUrlPrefixForValidation;
    private String ignorePattern;
    private String casFilterUrlPatterns;

    // Runs once when the container discovers this initializer, so the settings stay fixed for the
    // life of the application. Loading must come before the getProperty calls, or every value
    // would be its default.
    public Y9ServletContainerInitializer() {
        properties = new Properties();
        getY9SsoConfigProperties();
        systemName = properties.getProperty("systemName", "ssoClient");
        serverName = properties.getProperty("y9.feature.sso.serverName", "http://localhost:7055");
        casServerUrlPrefix = properties.getProperty("y9.feature.sso.casServerUrlPrefix", "http://localhost:7055/sso");
        casServerUrlPrefixForValidation =
            properties.getProperty("y9.feature.sso.casServerUrlPrefixForValidation", "http://localhost:7055/sso");
        // A comma-separated path list passed unchanged to AuthenticationFilter, where the class
        // named in ignoreUrlPatternType decides how it matches.
        ignorePattern = properties.getProperty("y9.feature.sso.ignorePattern",
            "/static,/services,/mobile,/engine,/ssoProxyCallback,/scheduled");
        casFilterUrlPatterns = properties.getProperty("y9.feature.sso.casFilterUrlPatterns", "/admin/*");
    }

    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
        SingleSignOutHttpSessionListener singleSignOutHttpSessionListener = new SingleSignOutHttpSessionListener();

        // The CAS single sign-out listener drops a session from the sign-out session mapping when
        // that session is destroyed.
        servletContext.addListener(singleSignOutHttpSessionListener);
        // Added first, so it comes ahead of every other filter in the chain for the shared
        // pattern.
        SingleSignOutFilter singleSignOutFilter = new SingleSignOutFilter();
        FilterRegistration.Dynamic singleSignOutFilter_Dynamic =
            servletContext.addFilter("filter01", singleSignOutFilter);
        singleSignOutFilter_Dynamic.setAsyncSupported(false);
        singleSignOutFilter_Dynamic.setInitParameter("casServerUrlPrefix", casServerUrlPrefix);

        // Filters run for direct requests, forwards and includes; ERROR and ASYNC dispatches are
        // not matched.
        EnumSet<DispatcherType> enumSet =
            EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE);

        // Passing isMatchAfter as true appends each mapping after those already declared, so the
        // registration order in this method is the chain order.
        singleSignOutFilter_Dynamic.addMappingForUrlPatterns(enumSet, true, new String[] {casFilterUrlPatterns});
        AuthenticationFilter authenticationFilter = new AuthenticationFilter();
        FilterRegistration.Dynamic authenticationFilter_Dynamic =
            servletContext.addFilter("filter02", authenticationFilter);
        authenticationFilter_Dynamic.setAsyncSupported(false);
        authenticationFilter_Dynamic.setInitParameter("casServerUrlPrefix", casServerUrlPrefix);
        authenticationFilter_Dynamic.setInitParameter("serverName", serverName);
        authenticationFilter_Dynamic.setInitParameter("casServerLoginUrl",
            casServerUrlPrefix + "/login?" + "systemName" + "=" + systemName);
        authenticationFilter_Dynamic.setInitParameter("ignorePattern", ignorePattern);
        // Names the class that AuthenticationFilter uses to test request URLs against
        // ignorePattern; requests it matches skip the login redirect.
        authenticationFilter_Dynamic.setInitParameter("ignoreUrlPatternType",
            "net.garvolor.util.Y9SsoContainMatcher");
        authenticationFilter_Dynamic.addMappingForUrlPatterns(enumSet, true, new String[] {casFilterUrlPatterns});
        Cas30ProxyReceivingTicketValidationFilter cas30ProxyReceivingTicketValidationFilter =
            new Cas30ProxyReceivingTicketValidationFilter();
        FilterRegistration.Dynamic cas30ProxyReceivingTicketValidationFilter_Dynamic =
            servletContext.addFilter("filter03", cas30ProxyReceivingTicketValidationFilter);
        cas30ProxyReceivingTicketValidationFilter_Dynamic.setAsyncSupported(false);
        // Tickets are validated against their own prefix, so validation can target a different
        // base than the browser login URL.
        cas30ProxyReceivingTicketValidationFilter_Dynamic.setInitParameter("casServerUrlPrefix",
            casServerUrlPrefixForValidation);
        cas30ProxyReceivingTicketValidationFilter_Dynamic.setInitParameter("serverName", serverName);
        cas30ProxyReceivingTicketValidationFilter_Dynamic.setInitParameter("encoding", "UTF-8");
        cas30ProxyReceivingTicketValidationFilter_Dynamic.addMappingForUrlPatterns(enumSet, true,
            new String[] {casFilterUrlPatterns});
        // Wraps the request so that getRemoteUser and getUserPrincipal report the authenticated
        // CAS principal to later filters and servlets.
        HttpServletRequestWrapperFilter httpServletRequestWrapperFilter = new HttpServletRequestWrapperFilter();
        FilterRegistration.Dynamic httpServletRequestWrapperFilter_Dynamic =
            servletContext.addFilter("filter04", httpServletRequestWrapperFilter);
        httpServletRequestWrapperFilter_Dynamic.setAsyncSupported(false);
        httpServletRequestWrapperFilter_Dynamic.addMappingForUrlPatterns(enumSet, true,
            new String[] {casFilterUrlPatterns});
        // Puts the validated assertion into AssertionHolder for the current thread.
        // Y9SsoCommonFilter reads it from there, so this filter must stay registered before that
        // one.
        AssertionThreadLocalFilter assertionThreadLocalFilter = new AssertionThreadLocalFilter();
        FilterRegistration.Dynamic assertionThreadLocalFilter_Dynamic =
            servletContext.addFilter("filter05", assertionThreadLocalFilter);
        assertionThreadLocalFilter_Dynamic.setAsyncSupported(false);
        assertionThreadLocalFilter_Dynamic.addMappingForUrlPatterns(enumSet, true, new String[] {casFilterUrlPatterns});
        Y9SsoCommonFilter y9SsoCommonFilter = new Y9SsoCommonFilter();
        FilterRegistration.Dynamic y9SsoCommonFilter_Dynamic =
            servletContext.addFilter("filter06", y9SsoCommonFilter);
        y9SsoCommonFilter_Dynamic.setAsyncSupported(false);
        y9SsoCommonFilter_Dynamic.setInitParameter("systemName", systemName);
        y9SsoCommonFilter_Dynamic.addMappingForUrlPatterns(enumSet, true, new String[] {casFilterUrlPatterns});
    }

    // Stops the JVM with exit status 0 when no properties load, whether the file is absent,
    // unreadable or empty; an absent resource gives a null stream, which is not loaded.
    private void getY9SsoConfigProperties() {
        // Resolved from the classpath root through this class's class loader, not from the file
        // system or the working directory.
        InputStream input = Y9ServletContainerInitializer.class.getClassLoader()
            .getResourceAsStream("application.properties");
        try {
            if (input != null) {
                properties.load(input);
                // An IOException from load or close is ignored. Whatever was read before it is
                // kept, and the emptiness check below decides the outcome.
                input.close();
            }
        } catch (IOException e) {
        }
        if (properties.isEmpty()) {
            System.out.println("not found application.properties!");
            System.exit(0);
        }
    }
}
