/*
 * Extends the JavaMelody monitoring filter so that monitoring runs only while the DIF monitor
 * configuration is active. The report page at the context path plus "/monitor" is served only to
 * DIF sessions carrying the CLEAR_FOR_ACCESS flag, which the login interceptor sets. init copies
 * the configured datasources, application name and version into JavaMelody parameters before the
 * base initialisation. doFilter skips JavaMelody when inactive, and isAllowed answers 403 to
 * monitor requests when monitoring is inactive or the flag is missing.
 */
package pt.bratevex.dif.utils.monitoring;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.bull.javamelody.MonitoringFilter;
import net.bull.javamelody.Parameter;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.performance.MonitorConfiguration;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.AbstractConfigurationsImpl;

public class DIFMonitoringFilter extends MonitoringFilter {

    /**
     * Session attribute key; access is granted only when its value is the string "true".
     */
    public static final String CLEAR_FOR_ACCESS = "MonitorClearForAccess";

    /**
     * Resolved once, when the class loads, and shared by every filter instance.
     */
    static final ISessionManager sessionManager = DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class);

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // The active setting is read again on each request, not fixed at init.
        if (this.isDIFMonitoringEnabled()) {
            super.doFilter(request, response, chain);
        }
        else {
            // When inactive, the request goes straight down the chain and JavaMelody collects
            // nothing.
            chain.doFilter(request, response);
        }
    }

    @Override
    protected String getMonitoringUrl(HttpServletRequest httpRequest) {
        // For a context path "/app" this gives "/app/monitor".
        return httpRequest.getContextPath() + "/monitor";
    }

    @Override
    public void init(FilterConfig config) throws ServletException {

        //********************************************************
        //
        //  Add the datasources contained in the configuration
        //  prior to calling super.init().
        //
        //********************************************************
        Parameter.DATASOURCES.setValue(MonitorConfiguration.getInstance().getDatasources());

        if (StringUtils.isNotBlank(HttpUtils.getApplicationTag())) {
            // The general configuration prefix is used as the name when it is set, and the tag is
            // the fallback; the prefix is used only when the tag is non-blank.
            Parameter.APPLICATION_NAME.setValue(StringUtils.nvl(AbstractConfigurationsImpl.generalConfigurationPrefix, HttpUtils.getApplicationTag()));
        }

        if (StringUtils.isNotBlank(HttpUtils.getVersion())) {
            Parameter.APPLICATION_VERSION.setValue(HttpUtils.getVersion());
        }

        // Must come last, since the base initialisation reads the parameters set above.
        super.init(config);
    }

    @Override
    protected boolean isAllowed(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        // Requests for any other URL are always allowed through.
        if (this.isMonitoringURLRequested(httpRequest)) {
            if (!this.isDIFMonitoringEnabled()) {
                String clientHost = httpRequest.getRemoteAddr();
                DIFLogger.getLogger().warn("Forbidden access to monitor from " + clientHost);
                // The error response is sent here, and returning false tells the base filter not
                // to handle the request further.
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden access");
                return false;
            }
            else if (!this.isUserCleardForAccess(httpRequest)) {
                String clientHost = httpRequest.getRemoteAddr();
                DIFLogger.getLogger().warn("Forbidden access to monitor from " + clientHost);
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden access");
                return false;
            }
        }

        return true;
    }

    protected boolean isDIFMonitoringEnabled() {
        return MonitorConfiguration.getInstance().getActive();
    }

    protected boolean isMonitoringURLRequested(HttpServletRequest httpRequest) {
        // Exact match, so "/app/monitor/" or "/app/monitor/x" is not treated as the monitor page.
        return httpRequest.getRequestURI().equals(this.getMonitoringUrl(httpRequest));
    }

    private boolean isUserCleardForAccess(HttpServletRequest httpRequest) {
        // getSession() creates an HTTP session if none exists, and its id is used to look up the
        // DIF session.
        IDIFSession session = sessionManager.getSession(HttpUtils.buildSessionId(httpRequest.getSession()));
        // A missing session or a missing attribute both deny access, because equals on the literal
        // handles null.
        if (session != null && "true".equals(session.getAttribute(CLEAR_FOR_ACCESS))) {
            return true;
        }
        return false;
    }

}
