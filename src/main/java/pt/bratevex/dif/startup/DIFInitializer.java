package pt.bratevex.dif.startup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pt.bratevex.dif.dem.config.IDEMRegistrator;
import pt.bratevex.dif.dem.config.IEntityRegistration;
import pt.bratevex.dif.dem.interfaces.IDIFAPI;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Starts the framework: builds the IoC registry, reads the configurations, registers the entities
 * through every IEntityRegistration and initializes every IDIFAPI, in the order order() gives.
 */
public class DIFInitializer {

	/**
	 * When the web application first started.
	 */
	public static Date bootTime = null;

	/**
	 * @return false when the initialization failed
	 */
	public static synchronized boolean initialize(boolean readConfigurations, boolean registerEntities, boolean initializeAPIs) {
		// Throwable is caught, so even errors from entity registration or an API end in a FATAL
		// log entry and a false result rather than reaching the caller.
		try {
			DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
			if (readConfigurations) {
				IConfigurations configurations = registry.getImplementation(IConfigurations.class);
				// The results are discarded. A read failure here throws and stops every later
				// step.
				configurations.readConfiguration(DIFGeneralConfigurationParameters.class);
				configurations.readConfiguration(DIFStartupConfiguration.class);
			}
			if (registerEntities) {
				IDEMRegistrator registrator = registry.getImplementation(IDEMRegistrator.class);
				// Registrations run in binding order, each against the same registrator.
				for (IEntityRegistration registration : registry.getImplementations(IEntityRegistration.class)) {
					registration.registerEntitys(registrator);
				}
			}
			if (initializeAPIs) {
				List<IDIFAPI> apis = new ArrayList<IDIFAPI>(registry.getImplementations(IDIFAPI.class));
				// Sorted by order() in ascending order. APIs with equal order keep their binding
				// order, since List.sort is stable.
				apis.sort(Comparator.comparing(IDIFAPI::order));
				for (IDIFAPI api : apis) {
					api.initialize();
				}
			}
			DIFLogger.getLogger().info("DIF initialized");
			return true;
		} catch (Throwable throwable) {
			DIFLogger.getLogger().log(LogLevel.FATAL, throwable);
			return false;
		}
	}
}
