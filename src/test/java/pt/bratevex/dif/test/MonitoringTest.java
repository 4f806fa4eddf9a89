/*
 * Checks that the /monitor page is served only to an administrator's session and that turning
 * monitoring off in MonitorConfiguration lets requests pass through as if the monitoring filter
 * were absent. loggedIn opens a session with the given credentials and returns the client holding
 * it, so each check runs under a known user.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.utils.logging.performance.MonitorConfiguration;

/**
 * The monitoring page behind DIFMonitoringFilter.
 */
public class MonitoringTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	/**
	 * The login request's answer is discarded, because only the session the client keeps is
	 * needed.
	 */
	private static HttpClient loggedIn(String user, String password) throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		WebAppTestSupport.get(client, "/page/TestHome?_user=" + user + "&_pass=" + password);
		return client;
	}

	@Test
	void monitorAnswersOnlyAnAdministratorsSessionClearedAtLogin() throws Exception {
		HttpResponse<String> page = WebAppTestSupport.get(loggedIn("admin", "adminpass"), "/monitor");
		assertEquals(200, page.statusCode());
		// The page links its stylesheet through a resource parameter served by the same filter.
		assertTrue(page.body().contains("?resource=monitoring.css"), page.body());
		// An anonymous client and a logged-in non-administrator are both refused with 403.
		assertEquals(403, WebAppTestSupport.get(WebAppTestSupport.newClient(), "/monitor").statusCode());
		assertEquals(403, WebAppTestSupport.get(loggedIn("user1", "user1pass"), "/monitor").statusCode());
	}

	@Test
	void monitoringOffLetsEveryRequestThrough() throws Exception {
		HttpClient admin = loggedIn("admin", "adminpass");
		// MonitorConfiguration is a shared singleton, so the finally block switches monitoring
		// back on for the tests that run later.
		MonitorConfiguration.getInstance().setActive(false);
		try {
			// nothing else serves /monitor
			assertEquals(404, WebAppTestSupport.get(admin, "/monitor").statusCode());
			assertTrue(WebAppTestSupport.get(admin, "/page/TestHome").body().contains("user=admin"));
		} finally {
			MonitorConfiguration.getInstance().setActive(true);
		}
	}
}
