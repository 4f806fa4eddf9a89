/*
 * Integration tests that send real HTTP requests through java.net.http clients to the embedded web
 * application that WebAppTestSupport starts. A final test drives RESTCacheRequestBodyFilter
 * directly through a reflective HttpServletRequest proxy. Each test makes its own client, so
 * cookies and sessions are never shared between cases. Multipart posting and the test PNG come
 * from DocumentsTest helpers. The rich-text helper plants the CSRF cookie before posting, so the
 * token sent as a form field can be compared against it.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.listeners.objects.RESTCacheRequestBodyFilter;

/**
 * Rich-text editor image upload, AJAX file upload and JSON responses, request body
 * replay.
 */
public class UploadsTest {

	/**
	 * startWebApp returns at once if the server already runs, so test classes that share it do not
	 * start a second one.
	 */
	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	/**
	 * Posts to /rtfupload with cookieToken stored as the ckCsrfToken cookie, and parses the answer
	 * as JSON; fields are name/value pairs sent as form fields. A null fileName also passes null
	 * as the part name, which the tests use for an upload with no file.
	 */
	private static JSONObject rtfUpload(String cookieToken, String fileName, byte[] content, String... fields) throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		HttpCookie cookie = new HttpCookie("ckCsrfToken", cookieToken);
		cookie.setPath("/");
		// Version 0 makes this a Netscape-style cookie rather than an RFC 2965 one. The cast below
		// works because newClient always installs a CookieManager.
		cookie.setVersion(0);
		((CookieManager) client.cookieHandler().get()).getCookieStore().add(URI.create(WebAppTestSupport.url("/")), cookie);
		return new JSONObject(DocumentsTest.postMultipart(client, "/rtfupload", fileName == null ? null : "upload", fileName, content, fields).body());
	}

	@Test
	void richTextImageIsStoredWhenItsTokenMatchesTheCookie() throws Exception {
		byte[] png = DocumentsTest.png(4, 4);
		// Cookie and form field both carry token1, so this upload is accepted.
		JSONObject answer = rtfUpload("token1", "image.png", png, "ckCsrfToken", "token1");
		assertEquals(1, answer.getInt("uploaded"), answer.toString());
		assertEquals("image.png", answer.getString("fileName"));
		// The returned url is relative with no leading slash, hence the "/" prefix when it is
		// fetched below.
		assertTrue(answer.getString("url").startsWith("doc/RetrieveDocument/document?imageHASH="), answer.toString());
		HttpClient client = WebAppTestSupport.newClient();
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(URI.create(WebAppTestSupport.url("/" + answer.getString("url")))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertArrayEquals(png, image.body());
		assertTrue(image.headers().firstValue("Content-Type").get().startsWith("image/png"));
		// An unknown hash is answered by the error stage, which dif2.properties names as
		// TestError, so the body starts with stage=TestError.
		String refused = WebAppTestSupport.get(client, "/doc/RetrieveDocument/document?imageHASH=madeUp").body();
		assertTrue(refused.startsWith("stage=TestError"), refused);

		// The field token "other" differs from the cookie's token1, so the upload is refused with
		// uploaded 0.
		answer = rtfUpload("token1", "image.png", png, "ckCsrfToken", "other");
		assertEquals(0, answer.getInt("uploaded"));
		assertEquals("Invalid request!", answer.getJSONObject("error").getString("message"));
		// A request with no file part is refused as well.
		assertEquals(0, rtfUpload("token1", null, null, "ckCsrfToken", "token1").getInt("uploaded"));
		// PresentationConfiguration's maximum is 1024 KB
		answer = rtfUpload("token1", "big.png", new byte[1025 * 1024], "ckCsrfToken", "token1");
		// 1025 * 1024 = 1,049,600 bytes, one KB past the limit, so the upload is refused with a
		// size message.
		assertEquals(0, answer.getInt("uploaded"));
		assertTrue(answer.getJSONObject("error").getString("message").contains("exceeds its maximum permitted size"), answer.toString());
	}

	@Test
	void filesUploadIsStoredThroughJSONFileUploadResponse() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// Logs in user1 through the _user and _pass query parameters; the user is defined in
		// identity.properties.
		WebAppTestSupport.get(client, "/page/TestHome?_user=user1&_pass=user1pass");
		JSONObject answer = new JSONObject(DocumentsTest.postMultipart(client, "/files/TestUploads/store", "file", "notes.txt", "uploaded text".getBytes()).body());
		assertTrue(answer.getBoolean("success"), answer.toString());
		// 36 is the length of a canonical UUID string: 32 hex digits plus 4 hyphens.
		assertEquals(36, answer.getString("uuid").length());
		assertEquals("uploaded text", WebAppTestSupport.get(client, "/doc/" + answer.getLong("id")).body());
		// The creator reads it from another session too
		HttpClient other = WebAppTestSupport.newClient();
		// A separate client logs in as the same user, so this read comes from a new session.
		WebAppTestSupport.get(other, "/page/TestHome?_user=user1&_pass=user1pass");
		assertEquals("uploaded text", WebAppTestSupport.get(other, "/doc/" + answer.getLong("id")).body());
	}

	@Test
	void jsonBeanAndMapAnswersReadOnlyTheAllowedBodyFields() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// TestUploads.person blocks role, so role stays at its default "user" while name becomes
		// Rui; label is an alias of name.
		JSONObject answer = new JSONObject(WebAppTestSupport.post(client, "/ajax/TestUploads/person", "application/json", "{\"name\":\"Rui\",\"role\":\"admin\"}").body());
		assertEquals("Rui", answer.getJSONObject("result").getString("name"));
		assertEquals("user", answer.getJSONObject("result").getString("role"));
		assertEquals("Rui", answer.getJSONObject("result").getString("label"));
		// The test expects the underscore in address_city to come back as the dotted key
		// address.city.
		answer = new JSONObject(WebAppTestSupport.post(client, "/ajax/TestUploads/echo", "application/json", "{\"address_city\":\"Braga\"}").body());
		assertEquals("Braga", answer.getString("address.city"), answer.toString());
	}

	@Test
	void cachedBodyGivesItsFormPairsAsParametersAndIsReadOnceMore() throws Exception {
		// x%20y URL-decodes to "x y", which is what the parameter assertions below expect.
		byte[] body = "a=1&b=x%20y".getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream input = new ByteArrayInputStream(body);
		// A minimal stream over the byte array; isFinished turns true once every byte has been
		// read.
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return input.read();
			}

			public boolean isFinished() {
				return input.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		// The proxy answers getInputStream with the stream and getParameterMap with an empty map,
		// and gives null for every other method. Any parameter the filter returns must therefore
		// come from the body.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, arguments) -> "getInputStream".equals(method.getName()) ? stream : "getParameterMap".equals(method.getName()) ? Collections.emptyMap() : null);
		RESTCacheRequestBodyFilter filter = new RESTCacheRequestBodyFilter(request, null);
		assertEquals("1", filter.getParameter("a"));
		assertEquals("x y", filter.getParameter("b"));
		assertArrayEquals(new String[] { "x y" }, (String[]) filter.getParameterMap().get("b"));
		// The raw, still-encoded body is also exposed under the originalBodyContent parameter.
		assertEquals("a=1&b=x%20y", filter.getParameter("originalBodyContent"));
		// The first read replays the whole cached body; the second one finds it used up and
		// returns an empty string.
		assertEquals("a=1&b=x%20y", IOUtils.toString(filter.getInputStream(), StandardCharsets.UTF_8));
		assertEquals("", IOUtils.toString(filter.getInputStream(), StandardCharsets.UTF_8));
	}
}
