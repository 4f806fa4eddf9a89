/*
 * Shared static state for the integration tests: a temporary configuration folder, created on
 * first use, and the port of one embedded Jetty server. Each is made at most once per JVM under
 * the class lock. startWebApp writes the configuration first, because its path is published
 * through the dif.config.folder system property before the web application starts. It then binds
 * an ephemeral loopback port and records it. url, get and post build addresses from that port, so
 * they must only be called after startWebApp. newClient gives each caller separate cookies, and so
 * a separate session.
 */
package pt.bratevex.dif.test;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application (src/main/webapp, with the test views of src/test/webapp) once per
 * test run in embedded Jetty on loopback, with its configuration folder in a temporary folder.
 */
public abstract class WebAppTestSupport {

	/**
	 * Null until configFolder first runs.
	 */
	private static File configFolder;
	/**
	 * 0 means not started; it is set to the port actually bound, so it also serves as the started
	 * flag.
	 */
	private static int port;

	/**
	 * @return the configuration folder, made (with the test configuration) on first use
	 */
	public static synchronized File configFolder() throws IOException {
		if (configFolder == null) {
			configFolder = Files.createTempDirectory("difconfig").toFile();
			Files.write(new File(configFolder, "dif2.properties").toPath(), ("Controller/HTTP/homeStageID=TestHome\n" + "Controller/HTTP/loginStageID=TestLogin\n"
					+ "Controller/HTTP/dynamicErrorStageID=TestError\n" + "Controller/HTTP/badStageStageID=TestBadStage\n" + "Security/SSO/active=true\n" + "Security/SSO/partnerServerWhiteList=127.0.0.1\n"
					+ "Monitor/active=true\n").getBytes(StandardCharsets.UTF_8));
			// Two users with passwords and groups, and the TESTPRIVATE stage limited to the
			// Administrators group.
			Files.write(new File(configFolder, "identity.properties").toPath(), ("user.admin.password=adminpass\n" + "user.admin.groups=Administrators\n"
					+ "user.user1.password=user1pass\n" + "user.user1.groups=Users\n" + "stage.TESTPRIVATE.groups=Administrators\n").getBytes(StandardCharsets.UTF_8));
			// The property must be set before the web application reads its configuration, which
			// is why startWebApp calls this method first.
			System.setProperty("dif.config.folder", configFolder.getAbsolutePath());
		}
		return configFolder;
	}

	/**
	 * @return a client with its own cookies, so its own session
	 */
	public static HttpClient newClient() {
		// Redirects are not followed, so tests can inspect 3xx responses and their headers.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	public static HttpResponse<String> get(HttpClient client, String path) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> post(HttpClient client, String path, String contentType, String body) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Starts the web application, once.
	 */
	public static synchronized void startWebApp() throws Exception {
		if (port == 0) {
			configFolder();
			// Port 0 asks the operating system for a free port, which is read back after start.
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext();
			context.setContextPath("/");
			// Jetty searches these folders in order and takes the first match, so main webapp
			// files win over test ones of the same path.
			context.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
			// Classes are loaded from the test classpath first, rather than from the webapp's own
			// libraries.
			context.setParentLoaderPriority(true);
			// Registers the Jasper initializer and its instance manager so JSP views compile; the
			// starter runs the registered initializers when the context starts.
			context.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			context.addBean(new ServletContainerInitializersStarter(context), true);
			server.setHandler(context);
			server.start();
			// Jetty can start while the webapp itself failed to deploy; rethrowing makes the tests
			// fail at once instead of on the first request.
			if (context.getUnavailableException() != null) {
				throw new IllegalStateException(context.getUnavailableException());
			}
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}
}
