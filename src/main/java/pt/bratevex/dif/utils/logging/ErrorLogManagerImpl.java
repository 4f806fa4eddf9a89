package pt.bratevex.dif.utils.logging;

/**
 * Logs each error through the framework logger.
 */
public class ErrorLogManagerImpl implements IErrorLogManager {

	@Override
	public void logError(String applicationID, String entityID, String message) {
		// "app", "ent" and "boom" give "[app/ent] boom" at ERROR level.
		DIFLogger.getLogger().error("[" + applicationID + "/" + entityID + "] " + message);
	}
}
