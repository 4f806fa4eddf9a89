/*
 * Checks what starting the web app leaves behind: the IoC registry bindings and stages, the server
 * manager communicator, configuration values and their storage, security headers and the lookup of
 * a JBoss MBean server. Configuration tests read and write through the registry's IConfigurations,
 * and NumberConfiguration is a small bean bound to the "test" ID and "Numbers" section for the
 * section tests. Written values are set back where later tests read them.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.controller.http.ChALHTTPImpl;
import pt.bratevex.dif.controller.http.DIFPresentationAPI;
import pt.bratevex.dif.controller.http.DispatcherErrorHandlerHTTPImpl;
import pt.bratevex.dif.controller.http.DispatcherHTTPImpl;
import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.interfaces.IChAL;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDispatcherErrorHandler;
import pt.bratevex.dif.dem.interfaces.IDIFAPI;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.config.PresentationConfiguration;
import pt.bratevex.dif.presentation.servermanager.ServerManagerCommunicatorRESTImpl;
import pt.bratevex.dif.servermanager.IServerManagerCommunicator;
import pt.bratevex.dif.startup.DIFInitializer;
import pt.bratevex.dif.utils.RegistrationConfiguration;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.AuditContext;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.dif.utils.monitoring.JBossMessageBeanServer;
import pt.bratevex.dif.utils.security.configuration.HTTPSecurityConfiguration;
import pt.bratevex.utils.config.AbstractConfigurationsImpl;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * Start, server manager communicator, configurations and MBean server.
 */
public class StartupAndConfigurationTest {

	/**
	 * The annotations make IConfigurations store this bean under the "test" configuration ID and
	 * the "Numbers" section.
	 */
	@ConfigID("test")
	@ConfigSectionID("Numbers")
	public static class NumberConfiguration {

		/**
		 * An Integer, so an unset number stays null and a non-numeric stored value cannot be read
		 * into it.
		 */
		private Integer number;

		public Integer getNumber() {
			return number;
		}

		public void setNumber(Integer number) {
			this.number = number;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	@Test
	void webAppStartsWithRegistryEntitiesAndAPIs() {
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		// bootTime is set only once start-up has run.
		assertNotNull(DIFInitializer.bootTime);
		assertInstanceOf(ChALHTTPImpl.class, registry.getImplementation(IChAL.class, "http"));
		assertInstanceOf(DispatcherHTTPImpl.class, registry.getImplementation(IDIFDispatcher.class, "http"));
		assertInstanceOf(DispatcherErrorHandlerHTTPImpl.class, registry.getImplementation(IDispatcherErrorHandler.class, "http"));
		assertInstanceOf(DIFPresentationAPI.class, registry.getImplementation(IDIFAPI.class, "DIFPresentationAPI"));
		assertInstanceOf(ServerManagerCommunicatorRESTImpl.class, registry.getImplementation(IServerManagerCommunicator.class));
		IDEMManager dem = registry.getImplementation(IDEMManager.class);
		assertEquals("system", dem.getStage("SSORequester").getService().getApplication().getID());
		assertNotNull(dem.getStage("ssohandler"));
		assertEquals(HttpUtils.getApplicationTag(), AuditContext.getAppName());
		// The HTTP ChAL is handed out as one shared instance, while each dispatcher lookup creates
		// a new one.
		assertSame(registry.getImplementation(IChAL.class, "http"), registry.getImplementation(IChAL.class, "http"));
		assertTrue(registry.getImplementation(IDIFDispatcher.class, "http") != registry.getImplementation(IDIFDispatcher.class, "http"));
		// Initializing again after start-up still reports success.
		assertTrue(DIFInitializer.initialize(true, true, true));
	}

	@Test
	void serverManagerCommunicatorAnswers() throws Exception {
		IServerManagerCommunicator communicator = DIFIoCRegistry.getRegistry().getImplementation(IServerManagerCommunicator.class);
		assertTrue(communicator.allowServerCommunication());
		// Backslashes in the configured base URL are turned into forward slashes by the
		// communicator.
		HTTPControllerConfiguration.getInstance().setServerBaseURL("http:\\\\server\\app");
		assertEquals("http://server/app", communicator.getCurrentServerBaseURL());
		assertEquals(AbstractConfigurationsImpl.generalConfigurationPrefix, communicator.getCurrentServerContextRoot());
		assertNotNull(communicator.getCurrentServerIPAddress());
		assertEquals("http://127.0.0.1:8080/app", communicator.getServerURL("127.0.0.1", "8080", "app"));
	}

	@Test
	void configurationsGiveDefaultsAndStoredValues() {
		assertEquals("TestHome", HTTPControllerConfiguration.getInstance().getHomeStageID());
		assertEquals("UTF-8", HTTPControllerConfiguration.getInstance().getCharset());
		assertTrue(HTTPControllerConfiguration.getInstance().getUseAssetListener());
		assertEquals(Integer.valueOf(1024), PresentationConfiguration.getInstance().getMaxDocumentSize());
		assertEquals(Long.valueOf(30), PresentationConfiguration.getInstance().getSaveComponentsStateTimeout());
		// No CSS theme is set, so the getter gives null.
		assertNull(PresentationConfiguration.getInstance().getHttpCSSTemplateTheme());
		assertEquals("jhs", HTTPSecurityConfiguration.getInstance().getXssParameterSanitizationAPI());
	}

	@Test
	void writtenConfigurationSurvivesANewRead() throws Exception {
		IConfigurations configurations = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
		LoggingConfiguration logging = configurations.readConfiguration(LoggingConfiguration.class);
		// The flag is written, read back through a new read, then set back to false, which
		// StageRequestTest expects as the stored value.
		logging.setDebugModel(true);
		configurations.writeConfiguration(logging);
		assertTrue(configurations.readConfiguration(LoggingConfiguration.class).getDebugModel());
		logging.setDebugModel(false);
		configurations.writeConfiguration(logging);
		assertFalse(configurations.readConfiguration(LoggingConfiguration.class).getDebugModel());
		assertTrue(RegistrationConfiguration.getInstance() != null);
	}

	@Test
	void sectionsAreReadByIDAndBadValuesRefused() throws Exception {
		IConfigurations configurations = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
		// An ID with nothing stored reads as null rather than as an empty bean.
		assertNull(configurations.readConfiguration("test", "Numbers/none", NumberConfiguration.class));
		NumberConfiguration first = new NumberConfiguration();
		first.setNumber(1);
		configurations.writeConfiguration("test", "Numbers/first", first);
		// Writing "second" twice keeps only the last value, so the section ends with two entries.
		configurations.writeConfiguration("test", "Numbers/second", new NumberConfiguration());
		first.setNumber(2);
		configurations.writeConfiguration("test", "Numbers/second", first);
		// Entries are keyed by the part of the ID after the section, here "first" and "second".
		Map<String, NumberConfiguration> all = configurations.readAllConfigurations("test", "Numbers", NumberConfiguration.class);
		assertEquals(2, all.size());
		assertEquals(Integer.valueOf(2), all.get("second").getNumber());
		// Files.write replaces the whole test.properties file with a non-numeric number, so
		// reading the bean by its annotated ID fails with ConfigurationException.
		Files.write(new File(WebAppTestSupport.configFolder(), "test.properties").toPath(), "Numbers/number=x".getBytes());
		assertThrows(ConfigurationException.class, () -> configurations.readConfiguration(NumberConfiguration.class));
	}

	@Test
	void securityHeadersAreApplied() throws Exception {
		HttpResponse<String> response = WebAppTestSupport.get(WebAppTestSupport.newClient(), "/page/TestHome");
		// Every page answer carries these security headers.
		assertEquals("DENY", response.headers().firstValue("X-Frame-Options").orElse(null));
		assertEquals("nosniff", response.headers().firstValue("X-Content-Type-Options").orElse(null));
		assertEquals("1; mode=block", response.headers().firstValue("X-XSS-Protection").orElse(null));
	}

	@Test
	void jbossMBeanServerIsFoundByItsDomain() {
		// No MBean server with the "jboss" domain exists before this point; createMBeanServer
		// keeps a reference to the one it creates, so the lookup then finds that same instance.
		assertNull(JBossMessageBeanServer.getInstance());
		MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
		assertSame(server, JBossMessageBeanServer.getInstance());
	}
}
