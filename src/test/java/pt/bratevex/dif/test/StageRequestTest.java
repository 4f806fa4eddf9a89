/*
 * Sends page requests, AJAX events and form posts through the running web app and checks what the
 * test stages receive and render. Page answers are "key=value" texts searched by the assertions,
 * and AJAX answers are parsed with json. Some tests change shared configuration singletons
 * (presentation, startup, logging) and put back the values in finally blocks, because other tests
 * read the same instances. FORM is the content type of every form post here.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.controller.http.JSONResponseBuilder;
import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.presentation.config.PresentationConfiguration;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLoggerInterceptorImpl;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;

/**
 * Page requests, AJAX events, form events and the DDM session.
 */
public class StageRequestTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	/**
	 * Parses the body as a JSON object; a body that is not JSON makes the test fail with a
	 * JSONException.
	 */
	private static JSONObject json(HttpResponse<String> response) {
		return new JSONObject(response.body());
	}

	@Test
	void pageRequestReachesTheStageWithSanitizedParametersAndItsView() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// The query mixes a name with a script tag, a repeated tags parameter, an html parameter,
		// an extra path segment ("first") and a language choice.
		HttpResponse<String> response = WebAppTestSupport.get(client,
				"/page/TestHome/first?name=%3Cscript%3Ealert(1)%3C%2Fscript%3EAna&tags=a&tags=b&html=%3Cscript%3Ex%3C%2Fscript%3E&language=en");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().startsWith("stage=TestHome"), response.body());
		// The script element is removed from name, leaving exactly "Ana", which the comma after it
		// in the view output confirms.
		assertTrue(response.body().contains("name=Ana,"), response.body());
		// The html parameter keeps its markup, so it is exempt from sanitization.
		assertTrue(response.body().contains("html=<script>x</script>"), response.body());
		// The two values of tags reach the stage joined with "|".
		assertTrue(response.body().contains("tags=a|b"), response.body());
		// The path segment after the stage ID arrives as extra.
		assertTrue(response.body().contains("extra=first"), response.body());
		// The title comes from the stage messages in the chosen language.
		assertTrue(response.body().contains("title=Test home"), response.body());
		assertTrue(response.body().contains("injected=true"), response.body());
		assertTrue(response.body().contains("application=testapp"), response.body());
		// Choosing a language by parameter also stores it in ApplicationLanguageCookie.
		assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("ApplicationLanguageCookie=en")));
		// The session keeps the language the user chose
		assertTrue(WebAppTestSupport.get(client, "/page?stage=TestHome").body().contains("language=en"));
	}

	@Test
	void languageComesFromTheCookieElseTheBrowser() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// The cookie alone sets the language to pt, and the title switches to the Portuguese
		// message.
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(WebAppTestSupport.url("/page/TestHome"))).header("Cookie", "ApplicationLanguageCookie=pt")
				.build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(response.body().contains("language=pt"), response.body());
		assertTrue(response.body().contains("title=In\u00edcio"), response.body());
		// With no cookie, a fresh client's Accept-Language header chooses the language.
		response = WebAppTestSupport.newClient().send(HttpRequest.newBuilder(URI.create(WebAppTestSupport.url("/page/TestHome"))).header("Accept-Language", "en").build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(response.body().contains("language=en"), response.body());
		// An unset ignore-browser-language setting lets the cookie choose
		PresentationConfiguration.getInstance().setIgnoreBrowserDefaultLanguage(null);
		try {
			response = WebAppTestSupport.newClient().send(HttpRequest.newBuilder(URI.create(WebAppTestSupport.url("/page/TestHome"))).header("Cookie", "ApplicationLanguageCookie=pt")
					.build(), HttpResponse.BodyHandlers.ofString());
			assertTrue(response.body().contains("language=pt"), response.body());
		} finally {
			// Restores false, the value the other tests run with.
			PresentationConfiguration.getInstance().setIgnoreBrowserDefaultLanguage(false);
		}
	}

	@Test
	void requestSwitchesTurnLoggingPerformanceAndEmbeddedModeOnAndOff() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// One request turns on request logging, model logging, performance reporting and embedded
		// mode; embedded mode depends on the key given.
		String body = WebAppTestSupport.get(client, "/page/TestHome?logme=on&logmodel=on&logperformance=on&embeddedModeKey=EMBEDDED_MODE_KEY_PLACEHOLDER").body();
		assertTrue(body.contains("embedded=true") && body.contains("performance=true"), body);
		// logme=on marks this stage for the logger interceptor.
		assertTrue(DIFLoggerInterceptorImpl.isStageInterceptable("TestHome"));
		// The stored model logging switches only on developer configurations
		assertFalse(LoggingConfiguration.getInstance().getDebugModel());
		// Developer mode lets logmodel change the stored configuration, checked by reading
		// dif2.properties from disk.
		DIFStartupConfiguration.getInstance().setDeveloperMode(true);
		try {
			WebAppTestSupport.get(client, "/page/TestHome?logmodel=on");
			assertTrue(new String(Files.readAllBytes(new File(WebAppTestSupport.configFolder(), "dif2.properties").toPath())).contains("Logging/debugModel=true"));
			// Every switch is turned off again, and a different embeddedModeKey ends embedded
			// mode.
			body = WebAppTestSupport.get(client, "/page/TestHome?logme=off&logmodel=off&logperformance=off&embeddedModeKey=other").body();
		} finally {
			DIFStartupConfiguration.getInstance().setDeveloperMode(false);
		}
		assertTrue(body.contains("embedded=false") && body.contains("performance=false"), body);
		assertFalse(DIFLoggerInterceptorImpl.isStageInterceptable("TestHome"));
		// logmodel=off under developer mode cleared the stored flag again, leaving the state that
		// other tests expect.
		assertFalse(LoggingConfiguration.getInstance().getDebugModel());
	}

	@Test
	void ajaxEventAnswersInJSON() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		JSONObject answer = json(WebAppTestSupport.get(client, "/ajax/TestAjax/hello?name=Ana"));
		// The event's result is nested under "result" next to the success flag.
		assertEquals("Hello Ana", answer.getJSONObject("result").getString("greeting"));
		assertTrue(answer.getBoolean("success"));

		// Without the required name the event does not run; the answer lists a MISSING error for
		// that parameter.
		answer = json(WebAppTestSupport.get(client, "/ajax/TestAjax/hello"));
		assertFalse(answer.getBoolean("success"));
		assertEquals("MISSING", answer.getJSONObject("parameterErrors").getJSONObject("name").getJSONArray("errorList").getJSONObject(0).getString("errorType"));

		// A JSON body posted to the raw event is handed over without form parsing.
		answer = json(WebAppTestSupport.post(client, "/ajax/TestAjax/raw", "application/json", "{\"name\":\"Rui\"}"));
		assertTrue(answer.getBoolean("raw"));
		assertTrue(json(WebAppTestSupport.get(client, "/ajax/TestAjax/features?name=x")).getBoolean("result"));
		// buildJSONResponse escapes the quote, backslash and newline so the text can be embedded
		// as a JSON string, and turns null into JSON null.
		assertEquals("a\"b\\c\nd", new JSONObject("{\"v\":" + JSONResponseBuilder.buildJSONResponse("a\"b\\c\nd") + "}").getString("v"));
		assertTrue(new JSONObject("{\"v\":" + JSONResponseBuilder.buildJSONResponse((String) null) + "}").isNull("v"));
	}

	@Test
	void formEventsRunThroughTheGeneratedCode() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// A post with no submitAction runs the default submit handler and the form's execute step,
		// not the save handler.
		String body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=myform&value=v").body();
		assertTrue(body.contains("submitted=v") && body.contains("executed=true") && !body.contains("saved"), body);

		// Only the exact value "Gravar" selects the save handler; "Grava" and "avar" fall back to
		// the default submit.
		body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=myform&value=v&submitAction=Gravar").body();
		assertTrue(body.contains("saved=v") && !body.contains("submitted"), body);
		body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=myform&value=v&submitAction=Grava").body();
		assertTrue(body.contains("submitted=v") && !body.contains("saved"), body);
		body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=myform&value=v&submitAction=avar").body();
		assertTrue(body.contains("submitted=v") && !body.contains("saved"), body);

		// A value that fails validation lists the field in errors and stops the submit handler
		// from running.
		body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=myform&value=bad").body();
		assertTrue(body.contains("errors=[value]") && !body.contains("submitted"), body);

		// A form submitted through AJAX answers in JSON, with its fields given in the query
		// string.
		JSONObject answer = json(WebAppTestSupport.post(client, "/ajax/TestForm?_formsubmitname=ajaxform&value=z", FORM, ""));
		assertEquals("z", answer.getJSONObject("result").getString("ajaxSubmitted"));
	}

	@Test
	void captchaDeclaresItsFeatureAndRequiresItsValue() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// The captcha form without captchaValue reports that field as an error and skips its
		// handler, while the stage reports the captcha feature as declared.
		String body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=captchaform").body();
		assertTrue(body.contains("errors=[captchaValue]") && !body.contains("captchaSubmitted") && body.contains("captchaFeature=true"), body);
		body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=captchaform&captchaValue=abc").body();
		assertTrue(body.contains("captchaSubmitted=true") && body.contains("errors=[]"), body);
		// Other forms do not require the captcha
		body = WebAppTestSupport.post(client, "/page/TestForm", FORM, "_formsubmitname=myform&value=v").body();
		assertTrue(body.contains("errors=[]"), body);
		// Loading the stages recorded a load-time warning about misused captcha among the usage
		// issues.
		assertTrue(UsageIssuesManagerImpl.getInstance().getIssues().stream().anyMatch(issue -> issue.startsWith("WARN LOADTIME") && issue.contains("misusedCaptcha")));
	}

	@Test
	void stageFieldGetsADDMSessionOfTheRequest() throws Exception {
		// The TestDDM event answers "same" when its stage field and its request share one DDM
		// session.
		assertEquals("same", json(WebAppTestSupport.get(WebAppTestSupport.newClient(), "/ajax/TestDDM/session")).getString("result"));
	}
}
