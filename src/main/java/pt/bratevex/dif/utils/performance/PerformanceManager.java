/*
 * Keeps the monitoring flag of each session as a Boolean attribute of that session, reached
 * through one shared instance.
 */
package pt.bratevex.dif.utils.performance;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * Turns performance monitoring on and off per session.
 */
public class PerformanceManager {

	private static final String				MONITORING_ATTRIBUTE	= "performanceMonitoringEnabled";

	private static final PerformanceManager	instance				= new PerformanceManager();

	public static PerformanceManager getMetrics() {
		return instance;
	}

	private PerformanceManager() {
	}

	public boolean isPerformanceMonitoringEnabled(IDIFSession session) {
		if (session == null) {
			return false;
		}
		// A missing attribute, or any value other than Boolean.TRUE, reads as disabled.
		return Boolean.TRUE.equals(session.getAttribute(MONITORING_ATTRIBUTE));
	}

	public void setPerformanceMonitoringEnabled(IDIFSession session, boolean enabled) {
		// A null session is ignored, so the flag reads as off for it.
		if (session != null) {
			session.addAttribute(MONITORING_ATTRIBUTE, Boolean.valueOf(enabled));
		}
	}
}
