/*
 * Runs against the shared test web app to check assets and LESS stylesheets. Assets from the
 * classpath and from the web app are expected with an ETag equal to the asset id, gzip when asked
 * for, and a 304 for a matching If-None-Match. An unknown id is expected to give an empty body and
 * a DIF log message. LESS files are expected to compile with the active theme's variables. Theme
 * instances are built from a css_variables.less template split into sections, groups and
 * variables. The active theme is global state, so the test that changes it resets it in finally.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.listeners.objects.ThemeInstance;
import pt.bratevex.dif.listeners.objects.ThemeManager;
import pt.bratevex.dif.listeners.objects.ThemeSection;
import pt.bratevex.dif.listeners.objects.ThemeVariable;
import pt.bratevex.dif.listeners.objects.ThemeVariableType;
import pt.bratevex.dif.listeners.objects.ThemeVariablesGroup;

/**
 * Assets, and LESS with theme variables.
 */
public class AssetsAndThemesTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	/**
	 * Sends a GET with one extra header and keeps the raw bytes, so gzipped bodies can be unzipped
	 * by the caller.
	 */
	private static HttpResponse<byte[]> get(String path, String header, String value) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebAppTestSupport.url(path))).header(header, value).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void assetsOfTheProvidersAreServedWithETagAnd304AndGzip() throws Exception {
		HttpResponse<byte[]> asset = get("/asset/classpathjs", "Accept-Encoding", "gzip");
		assertEquals("gzip", asset.headers().firstValue("Content-Encoding").orElse(null));
		assertEquals("classpathjs", asset.headers().firstValue("ETag").orElse(null));
		// The body is still compressed here, so it is unzipped by hand before the text is
		// compared.
		assertEquals("var classpathAsset = true;\n", new String(new GZIPInputStream(new ByteArrayInputStream(asset.body())).readAllBytes(), StandardCharsets.UTF_8));

		asset = get("/asset/webappjs", "Accept", "*/*");
		assertEquals("var webappAsset = true;\n", new String(asset.body(), StandardCharsets.UTF_8));
		assertTrue(asset.headers().firstValue("Content-Type").get().startsWith("text/javascript"));
		// An If-None-Match equal to the ETag seen above must give 304 Not Modified.
		assertEquals(304, get("/asset/webappjs", "If-None-Match", "webappjs").statusCode());

		List<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The handler is removed in finally so it stops collecting messages once this request is
		// done.
		Logger.getLogger("DIF").addHandler(handler);
		try {
			asset = get("/asset/nosuchasset", "Accept", "*/*");
		} finally {
			Logger.getLogger("DIF").removeHandler(handler);
		}
		assertEquals(0, asset.body().length);
		assertTrue(messages.contains("Requested asset does not exist: nosuchasset"), messages.toString());
	}

	@Test
	void lessFileIsCompiledWithTheTemplateAndTheActiveThemeVariables() throws Exception {
		String css = new String(get("/test/theme.less", "Accept", "*/*").body(), StandardCharsets.UTF_8);
		// The template values must be compiled in with no LESS variable left, hence the check that
		// no @ remains.
		assertTrue(css.contains("color: #336699;") && css.contains("font-size: 14px;") && !css.contains("@"), css);
		// The JSON gives only mainColor, so fontSize keeps its template value of 14px.
		ThemeManager.getInstance().setActiveThemeInstanceFromConfigs("{\"mainColor\":\"#ff0000\"}");
		try {
			css = new String(get("/test/theme.less", "Accept", "*/*").body(), StandardCharsets.UTF_8);
			assertTrue(css.contains("color: #ff0000;") && css.contains("font-size: 14px;"), css);
		} finally {
			// Clearing the active theme restores the template values for other tests.
			ThemeManager.getInstance().setActiveThemeInstance(null);
		}
	}

	@Test
	void themeInstanceIsBuiltFromTheTemplateSectionsAndGroups() throws Exception {
		// fontSize differs from the template while mainColor equals it, which the configuration
		// check below relies on.
		ThemeInstance theme = ThemeManager.getInstance().getThemeInstance("{\"fontSize\":\"16px\",\"mainColor\":\"#336699\"}");
		List<ThemeSection> sections = new ArrayList<ThemeSection>(theme.getSections());
		assertEquals(1, sections.size());
		assertEquals("General", sections.get(0).getTitle());
		assertEquals(List.of("Colors", "Text"), sections.get(0).getGroups().stream().map(ThemeVariablesGroup::getTitle).collect(Collectors.toList()));
		ThemeVariablesGroup colors = sections.get(0).getGroups().iterator().next();
		// Variables keep their template order: the first group holds mainColor, then
		// backgroundColor.
		assertEquals(List.of("mainColor", "backgroundColor"), colors.getVariables().stream().map(ThemeVariable::getId).collect(Collectors.toList()));
		assertEquals(ThemeVariableType.COLOR, colors.getVariables().iterator().next().getType());
		// Only the values that differ from the template's are the theme's configuration
		assertEquals("@fontSize:16px;\n", theme.getConfigurationsInLESS());

		// A second section's variables before its first group line stay in that section
		Path folder = Files.createTempDirectory("template");
		Files.createDirectories(folder.resolve("css"));
		// The @themeSectionTitle and @themeSectionGroup lines set titles and groups; @b follows
		// the second title with no group line after it.
		Files.writeString(folder.resolve("css/css_variables.less"), "@themeSectionTitle: \"A\";\n@themeSectionGroup: \"G\";\n@a: 1px;\n@themeSectionTitle: \"B\";\n@b: 2px;\n");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A loader with no parent and only the temp folder on it makes this file the only
		// css/css_variables.less visible; the previous loader is put back in finally.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.toUri().toURL() }, null));
		try {
			sections = new ArrayList<ThemeSection>(new ThemeInstance(null).getSections());
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
		// Only a is expected in the first section and only b in the second.
		assertEquals(List.of("a"), sections.get(0).getGroups().stream().flatMap(group -> group.getVariables().stream()).map(ThemeVariable::getId).collect(Collectors.toList()));
		assertEquals(List.of("b"), sections.get(1).getGroups().stream().flatMap(group -> group.getVariables().stream()).map(ThemeVariable::getId).collect(Collectors.toList()));
	}
}
