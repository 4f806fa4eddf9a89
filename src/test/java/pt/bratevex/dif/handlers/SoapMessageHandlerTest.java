/*
 * Publishes an echo web service on a free loopback port once for the whole class. The tests then
 * check how AbstractSoapMessageHandler sets up a client port against it: endpoint address,
 * timeouts, Basic credentials, and FINE logging of sent and received messages on the DIF logger.
 * They also post a raw envelope through invokePost and check the password digest bytes. The echo
 * reply repeats the text and the Authorization header the server received, so assertions can see
 * what the client sent.
 */
package pt.bratevex.dif.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A JAX-WS client port set up by AbstractSoapMessageHandler.initializeHandler, against a
 * service published on loopback.
 */
public class SoapMessageHandlerTest {

	private static final String NS = "urn:j18";

	@WebService(targetNamespace = NS)
	public interface Echo {
		String echo(String text);
	}

	@WebService(targetNamespace = NS, serviceName = "EchoService", portName = "EchoPort", endpointInterface = "pt.bratevex.dif.handlers.SoapMessageHandlerTest$Echo")
	public static class EchoImpl implements Echo {
		@Resource
		WebServiceContext context;

		public String echo(String text) {
			// The text "slow" sleeps 1500 ms, longer than the 300 ms request timeout in
			// requestTimeoutIsApplied, so only that call fails.
			if ("slow".equals(text)) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			// Request headers map to a list per name, so the reply ends with a bracketed list such
			// as [Basic ...], or null when no Authorization header was sent.
			Map<?, ?> headers = (Map<?, ?>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
			return "echo " + text + " " + headers.get("Authorization");
		}
	}

	private static Endpoint endpoint;
	private static String address;

	@BeforeAll
	static void publish() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed so the endpoint can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			address = "http://127.0.0.1:" + socket.getLocalPort() + "/j18/echo";
		}
		endpoint = Endpoint.publish(address, new EchoImpl());
	}

	@AfterAll
	static void stop() {
		endpoint.stop();
	}

	private static Echo port() throws Exception {
		// The WSDL is fetched from the running endpoint, so publish must already have run.
		Echo port = Service.create(new URL(address + "?wsdl"), new QName(NS, "EchoService")).getPort(Echo.class);
		// An address where nothing listens: initializeHandler must set the real one.
		((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, "http://127.0.0.1:9/none");
		return port;
	}

	@Test
	void portCallsTheEndpointWithCredentialsAndLogsBothMessages() throws Exception {
		Echo port = port();
		// The connect timeout is 2000 ms and the request timeout is 3000 ms; the connect timeout
		// is read back under the JAX-WS RI property name.
		new AbstractSoapMessageHandler().initializeHandler((BindingProvider) port, address, 2000, 3000, "j18user", "j18pass");
		assertEquals(2000, ((BindingProvider) port).getRequestContext().get("com.sun.xml.ws.connect.timeout"));

		List<String> logged = new ArrayList<>();
		Logger logger = Logger.getLogger("DIF");
		// The level is saved here and restored in finally, so FINE logging and the capturing
		// handler do not leak into other tests.
		Level level = logger.getLevel();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		String answer;
		try {
			answer = port.echo("hello");
		} finally {
			logger.removeHandler(handler);
			logger.setLevel(level);
		}

		// The expected value is Basic plus the Base64 of user:password in UTF-8, which the echo
		// returns inside brackets.
		String basic = "Basic " + Base64.getEncoder().encodeToString("j18user:j18pass".getBytes(StandardCharsets.UTF_8));
		assertEquals("echo hello [" + basic + "]", answer);
		// Each logged message is expected to start with a SENT or RECEIVED marker and to carry the
		// request text or the echoed reply.
		assertTrue(logged.stream().anyMatch(m -> m.startsWith("<!-- SENT -->") && m.contains(">hello<")), logged.toString());
		assertTrue(logged.stream().anyMatch(m -> m.startsWith("<!-- RECEIVED -->") && m.contains(">echo hello [" + basic + "]<")), logged.toString());
	}

	@Test
	void postSendsTheGivenEnvelope() throws Exception {
		// A hand-built SOAP 1.1 envelope calling echo with arg0; no credentials go with it, so the
		// reply ends in null.
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><e:echo xmlns:e=\"" + NS + "\"><arg0>posted</arg0></e:echo></S:Body></S:Envelope>";
		assertTrue(new AbstractSoapMessageHandler().invokePost(address, envelope).contains(">echo posted null<"));
	}

	@Test
	void requestTimeoutIsApplied() throws Exception {
		Echo port = port();
		// No connect timeout and no credentials, only a 300 ms request timeout.
		new AbstractSoapMessageHandler().initializeHandler((BindingProvider) port, address, null, 300, null, null);

		assertEquals("echo quick null", port.echo("quick"));
		assertTrue(assertThrows(WebServiceException.class, () -> port.echo("slow")).getMessage().contains("timed out"));
	}

	@Test
	void passwordDigestIsSha1OfKeyTimestampAndPassword() throws Exception {
		byte[] key = { 1, 2, 3 };
		// Expected digest: SHA-1 over the key bytes, then the timestamp text, then the password
		// text, concatenated in that order.
		byte[] expected = java.security.MessageDigest.getInstance("SHA-1").digest(new byte[] { 1, 2, 3, '2', '0', '2', '6', 'p', 'w' });
		assertArrayEquals(expected, new AbstractSoapMessageHandler().createPasswordDigest(key, "2026", "pw"));
	}
}
