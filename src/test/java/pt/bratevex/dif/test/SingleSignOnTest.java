/*
 * Drives single sign-on with this server playing both sides, reaching itself over loopback as the
 * "other" server. A logged-in browser calls requestSSO on the SSORequester stage; the requester
 * then asks the other server for a token through the SSORequestReceiver handler (what token
 * mimics); a new browser redeems the token by opening the receiver page (what redeem does).
 * Expected refusal texts are read from the message bundles in the default language, so assertions
 * follow the bundles. Tests that change the shared SSOSecurityConfiguration put back the old value
 * in a finally block so later tests see SSO active.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.presentation.entities.system.difsso.SSOSecurityConfiguration;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;

/**
 * Single sign-on, with this server on loopback as the other server.
 */
public class SingleSignOnTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	/**
	 * @return the message of the entity in the default language, the one of sessions without a choice
	 */
	private static String message(String entity, String id) throws Exception {
		// The bundle is read again on each call; its keys have the form "<language>.<id>", and
		// getProperty gives null for a key that is absent.
		Properties messages = new Properties();
		try (InputStream in = SingleSignOnTest.class.getResourceAsStream("/messages/" + entity + ".properties")) {
			messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return messages.getProperty(DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage() + "." + id);
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * @return this server as a requester is given it: no scheme, no trailing slash
	 */
	private static String server() {
		return WebAppTestSupport.url("").substring("http://".length());
	}

	/**
	 * The requester page's call, as its JSP makes it.
	 */
	private static JSONObject requestSSO(HttpClient browser, String serverURL, String stageID) throws Exception {
		// The parameters travel in the query string and the form body is empty; only the "result"
		// object of the JSON answer is returned.
		return new JSONObject(WebAppTestSupport.post(browser, "/ajax/SSORequester/requestSSO?serverURL=" + encode(serverURL) + "&stageID=" + stageID,
				"application/x-www-form-urlencoded", "").body()).getJSONObject("result");
	}

	/**
	 * The other server's token request, as the requester makes it.
	 */
	private static JSONObject token(String userID, String stageID) throws Exception {
		// A fresh client with no session stands for the other server calling in, with stage and
		// event named by parameters on the generic /ajax path.
		return new JSONObject(WebAppTestSupport.post(WebAppTestSupport.newClient(),
				"/ajax?ajax_mode=true&stage=SSORequestReceiver&_event=ssoRequestAjaxHandlerId&userID=" + userID + "&destinationStageID=" + stageID,
				"application/x-www-form-urlencoded", "").body()).getJSONObject("result");
	}

	/**
	 * A new browser opens the receiver page.
	 */
	private static String redeem(String tokenID, String userID, String stageID) throws Exception {
		// A null tokenID leaves the parameter out entirely, which is how a request with missing
		// parameters is produced.
		return WebAppTestSupport.get(WebAppTestSupport.newClient(),
				"/page?stage=SSORequestReceiver" + (tokenID == null ? "" : "&tokenID=" + encode(tokenID)) + "&userID=" + userID + "&destinationStageID=" + stageID).body();
	}

	private static void assertSentHome(String body, String messageID) throws Exception {
		// A refused browser lands on the home stage, still anonymous, with the refusal message
		// shown as the description.
		assertTrue(body.startsWith("stage=TestHome") && body.contains("user=null") && body.contains("description=" + message("SSORequestReceiver", messageID)), body);
	}

	private static void assertRefused(JSONObject result, String entity, String messageID) throws Exception {
		// A refusal must carry no tokenID, and its errorMessage must equal the bundle text of the
		// given entity.
		assertFalse(result.getBoolean("success"), result.toString());
		assertFalse(result.has("tokenID"), result.toString());
		assertEquals(message(entity, messageID), result.getString("errorMessage"));
	}

	@Test
	void loggedInUserIsSignedInOnTheOtherServerAndTakenToTheStage() throws Exception {
		HttpClient browser = WebAppTestSupport.newClient();
		WebAppTestSupport.get(browser, "/page/TestHome?_user=admin&_pass=adminpass");
		// stageParameters arrives URL-encoded ("name%3DAnn") and must reappear in the page script
		// as "&name=Ann" appended to the call.
		HttpResponse<String> page = WebAppTestSupport.get(browser, "/page/SSORequester?serverURL=" + server() + "&stageID=TestHome&stageParameters=name%3DAnn");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("/ajax/SSORequester/requestSSO?") && page.body().contains("+ \"&name=Ann\""), page.body());

		JSONObject result = requestSSO(browser, server(), "TestHome");
		assertTrue(result.getBoolean("success"), result.toString());
		// The redirect points at the receiver page on the server that was named, here this same
		// server.
		assertEquals(WebAppTestSupport.url("/page?stage=SSORequestReceiver"), result.getString("redirectURL"));

		HttpClient otherBrowser = WebAppTestSupport.newClient();
		// The server prefix is cut from redirectURL to get a path for get, and the token and stage
		// parameters are appended as the requester page would; otherBrowser has no session, so the
		// sign-in comes only from the token.
		String body = WebAppTestSupport.get(otherBrowser, result.getString("redirectURL").substring(WebAppTestSupport.url("").length()) + "&tokenID="
				+ encode(result.getString("tokenID")) + "&userID=admin&destinationStageID=TestHome&name=Ann").body();
		assertTrue(body.startsWith("stage=TestHome") && body.contains("user=admin") && body.contains("name=Ann") && !body.contains("resultMessages"), body);
		// The session opened by the token is a real login, so the private stage is served to the
		// new browser.
		assertTrue(WebAppTestSupport.get(otherBrowser, "/page/TestPrivate").body().startsWith("stage=TestPrivate"));
	}

	@Test
	void requesterRefusesAnonymousUsersOtherServersAndInactiveSSO() throws Exception {
		// A browser with no logged-in user is refused before any token is requested.
		assertRefused(requestSSO(WebAppTestSupport.newClient(), server(), "TestHome"), "SSORequester", "SSOOnlyWhenUserLogged");

		HttpClient browser = WebAppTestSupport.newClient();
		WebAppTestSupport.get(browser, "/page/TestHome?_user=admin&_pass=adminpass");
		// Only the partner servers of the configuration are asked for a token
		assertRefused(requestSSO(browser, server().replace("127.0.0.1", "localhost"), "TestHome"), "SSORequester", "serverNotAllowed");
		SSOSecurityConfiguration.getInstance().setActive(false);
		try {
			assertRefused(requestSSO(browser, server(), "TestHome"), "SSORequester", "SSODisabled");
		} finally {
			SSOSecurityConfiguration.getInstance().setActive(true);
		}
	}

	@Test
	void requesterReportsAFailedTokenFetch() throws Exception {
		HttpClient browser = WebAppTestSupport.newClient();
		WebAppTestSupport.get(browser, "/page/TestHome?_user=admin&_pass=adminpass");
		// Prefix shared by communication failures; the failing URL, quoted, follows the closing
		// quote mark built here.
		String failed = message("SSORequester", "processFailed") + ": " + message("SSORequester", "errorCommunicating") + " \"";

		// the other server refuses the stage: its answer holds no token
		JSONObject result = requestSSO(browser, server(), "NoSuchStage");
		assertFalse(result.getBoolean("success"));
		assertEquals(message("SSORequester", "processFailed") + ": " + message("SSORequester", "tokenNotReceived"), result.getString("errorMessage"));

		// the address answers, but with no SSO endpoint
		result = requestSSO(browser, server() + "/nothing", "TestHome");
		assertFalse(result.getBoolean("success"));
		assertEquals(failed + "http://" + server() + "/nothing/\"<br/>\n" + message("SSORequester", "result") + ": HTTP 404 - Not Found", result.getString("errorMessage"));
	}

	@Test
	void tokenIsRefusedToForeignCallersAndForUnknownUsersStagesOrNoAccess() throws Exception {
		// Each request fails on a single check: the user does not exist, the stage does not exist,
		// or the user cannot open the stage.
		assertRefused(token("nobody", "TestHome"), "SSORequestReceiver", "userDoesNotExist");
		assertRefused(token("admin", "NoSuchStage"), "SSORequestReceiver", "stageDoesNotExist");
		assertRefused(token("user1", "TestPrivate"), "SSORequestReceiver", "noAccessToStage");

		SSOSecurityConfiguration configuration = SSOSecurityConfiguration.getInstance();
		// The current list is kept so the finally block can put it back.
		String whiteList = configuration.getServerIPWhiteList();
		try {
			// Loopback is not in this list, so the caller is refused even though the request is
			// otherwise valid.
			configuration.setServerIPWhiteList("10.0.0.1");
			assertRefused(token("admin", "TestHome"), "SSORequestReceiver", "notInIPWhiteList");
			configuration.setServerIPWhiteList("10.0.0.1,127.0.0.1");
			assertTrue(token("admin", "TestHome").getBoolean("success"));
			// With an allowed caller, turning SSO off is still enough to refuse.
			configuration.setActive(false);
			assertRefused(token("admin", "TestHome"), "SSORequestReceiver", "SSODisabled");
		} finally {
			configuration.setServerIPWhiteList(whiteList);
			configuration.setActive(true);
		}
	}

	@Test
	void receiverSendsRefusedBrowsersHomeWithTheReason() throws Exception {
		String tokenID = token("admin", "TestHome").getString("tokenID");
		// Redeeming without a token counts as missing parameters, while a real token used for a
		// stage other than the one it was issued for is invalid.
		assertSentHome(redeem(null, "admin", "TestHome"), "incorrectOrMissingParameters");
		assertSentHome(redeem(tokenID, "admin", "TestPrivate"), "tokenInvalidOrExpired");
		SSOSecurityConfiguration.getInstance().setActive(false);
		try {
			// Even a valid, unused token is refused while SSO is off.
			assertSentHome(redeem(tokenID, "admin", "TestHome"), "SSODisabled");
		} finally {
			SSOSecurityConfiguration.getInstance().setActive(true);
		}
	}

	@Test
	void expiredTokensAreRefusedAndDropped() throws Exception {
		// Two tokens are taken: one is redeemed after expiry and one is never redeemed before the
		// sweep runs.
		String lookedUp = token("admin", "TestHome").getString("tokenID");
		String neverLookedUp = token("admin", "TestHome").getString("tokenID");
		SSOSecurityConfiguration configuration = SSOSecurityConfiguration.getInstance();
		Long retention = configuration.getTokenRetentionPeriod();
		try {
			// A zero retention period plus a 20 ms wait makes both tokens already expired; the
			// expired token is refused as a missing or incorrect parameter, not as an invalid
			// token.
			configuration.setTokenRetentionPeriod(0L);
			Thread.sleep(20);
			assertSentHome(redeem(lookedUp, "admin", "TestHome"), "incorrectOrMissingParameters");
			// the sweep runs every 10 seconds
			Thread.sleep(11000);
			// Retention is raised again before the next redemptions, so their refusal can only
			// mean the sweep has already removed both tokens, including the one never used.
			configuration.setTokenRetentionPeriod(3600L);
			assertSentHome(redeem(lookedUp, "admin", "TestHome"), "incorrectOrMissingParameters");
			assertSentHome(redeem(neverLookedUp, "admin", "TestHome"), "incorrectOrMissingParameters");
		} finally {
			// The saved period may be null, and it is put back as it was.
			configuration.setTokenRetentionPeriod(retention);
		}
	}
}
