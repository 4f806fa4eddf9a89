/*
 * Exercises, over real HTTP, how the started web app routes failing and unauthorized requests and
 * how login, logout and the authentication listener's return redirect behave. Each request goes
 * through WebAppTestSupport, and the test views answer with plain "key=value" text that the
 * assertions search. A test reuses one client when a later request must see the session an earlier
 * one opened, as with the login followed by a bare request for TestHome; otherwise it takes a
 * fresh client so no earlier login leaks in.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Errors, login and logout, and return after authentication.
 */
public class ErrorAndLoginTest {

	/**
	 * Every test here needs the web app running, so it is started before any test of the class.
	 */
	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	@Test
	void unknownStageGoesToTheBadStageStage() throws Exception {
		HttpResponse<String> response = WebAppTestSupport.get(WebAppTestSupport.newClient(), "/page/NoSuchStage");
		assertEquals(400, response.statusCode());
		// An unknown stage ID is answered with status 400 and the bad-stage stage, which flags
		// itself with badStage=true.
		assertTrue(response.body().startsWith("stage=TestBadStage") && response.body().contains("badStage=true"), response.body());
	}

	@Test
	void failingStageGoesToTheErrorStageWithItsException() throws Exception {
		HttpResponse<String> response = WebAppTestSupport.get(WebAppTestSupport.newClient(), "/page/TestThrow");
		assertEquals(400, response.statusCode());
		assertTrue(response.body().startsWith("stage=TestError") && response.body().contains("The stage failed"), response.body());

		// The same kind of failure inside an AJAX event is reported as a JSON object with an
		// "error" text instead of the error stage page.
		JSONObject answer = new JSONObject(WebAppTestSupport.get(WebAppTestSupport.newClient(), "/ajax/TestAjax/fail?name=x").body());
		assertTrue(answer.getString("error").contains("AJAX failure"), answer.toString());
	}

	@Test
	void failingErrorStageGivesTheStaticErrorPage() throws Exception {
		// failError=1 makes the error stage itself throw, so the only thing left to answer with is
		// the static error page text.
		HttpResponse<String> response = WebAppTestSupport.get(WebAppTestSupport.newClient(), "/page/TestError?failError=1");
		assertEquals(400, response.statusCode());
		assertTrue(response.body().contains("The request could not be served"), response.body());
	}

	@Test
	void unauthorizedStageRedirectsToLoginOutsideAJAX() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		HttpResponse<String> response = WebAppTestSupport.get(client, "/page/TestPrivate");
		assertEquals(200, response.statusCode());
		// Outside AJAX the login stage is served directly with status 200, and afterLogin names
		// the stage to return to once the user signs in.
		assertTrue(response.body().startsWith("stage=TestLogin") && response.body().contains("afterLogin=TestPrivate"), response.body());
		// An AJAX request for the same private stage gets no login page, only status 400.
		assertEquals(400, WebAppTestSupport.get(client, "/ajax/TestPrivate").statusCode());
		// Credentials sent as _user and _pass on the request itself log in first, so the private
		// stage is reached in one step.
		assertTrue(WebAppTestSupport.get(client, "/page/TestPrivate?_user=admin&_pass=adminpass").body().startsWith("stage=TestPrivate"));
	}

	@Test
	void loginAndLogoutGoThroughTheManagersAndInterceptors() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		String body = WebAppTestSupport.get(client, "/page/TestHome?_user=admin&_pass=adminpass").body();
		// Only the administrator gets monitor=true, and appTag shows the application tag the
		// interceptors add.
		assertTrue(body.contains("user=admin") && body.contains("monitor=true") && body.contains("appTag=DIF"), body);
		body = WebAppTestSupport.get(client, "/page/TestHome").body();
		assertTrue(body.contains("user=admin"), body);
		// logoutparam=true ends the session's login, which clears both the user and the monitor
		// flag.
		body = WebAppTestSupport.get(client, "/page/TestHome?logoutparam=true").body();
		assertTrue(body.contains("user=null") && body.contains("monitor=null"), body);

		// Logging in as a non-administrator on the same client gives a user but no monitor flag.
		body = WebAppTestSupport.get(client, "/page/TestHome?_user=user1&_pass=user1pass").body();
		assertTrue(body.contains("user=user1") && body.contains("monitor=null"), body);
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// A wrong password on an AJAX event answers success=false with a fixed authenticationError
		// text instead of running the event.
		JSONObject answer = new JSONObject(WebAppTestSupport.get(client, "/ajax/TestAjax/hello?name=x&_user=admin&_pass=wrong").body());
		assertFalse(answer.getBoolean("success"));
		assertEquals("Invalid user or password", answer.getString("authenticationError"));
		// The refused login leaves the session anonymous.
		assertTrue(WebAppTestSupport.get(client, "/page/TestHome").body().contains("user=null"));
	}

	@Test
	void authenticationListenerGoesBackOnlyToThisServer() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// A relative goBackTo gives a 302 to that path, keeping the other parameters (a=1) and
		// dropping goBackTo itself.
		HttpResponse<String> response = WebAppTestSupport.get(client, "/authentication?goBackTo=/page/TestHome&a=1");
		assertEquals(302, response.statusCode());
		String location = response.headers().firstValue("Location").get();
		assertTrue(location.contains("/page/TestHome?") && location.contains("a=1") && !location.contains("goBackTo"), location);
		// An absolute URL on this same server is also followed with a 302.
		response = WebAppTestSupport.get(client, "/authentication?goBackTo=" + WebAppTestSupport.url("/page"));
		assertEquals(302, response.statusCode());
		// Foreign hosts, whether written as a full URL or as a scheme-less "//host" URL, get
		// status 200 and no redirect.
		assertEquals(200, WebAppTestSupport.get(client, "/authentication?goBackTo=http://other.invalid/page").statusCode());
		assertEquals(200, WebAppTestSupport.get(client, "/authentication?goBackTo=//other.invalid/page").statusCode());
	}
}
