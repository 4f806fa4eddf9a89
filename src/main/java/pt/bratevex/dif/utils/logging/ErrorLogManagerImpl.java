package pt.bratevex.dif.utils.logging;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Logs each error through the framework logger and keeps the last ones in memory.
 */
public class ErrorLogManagerImpl implements IErrorLogManager {

	private static final int		MAX_ENTRIES	= 100;

	private final LinkedList<String>	errors		= new LinkedList<String>();

	/**
	 * @return the last errors logged, the oldest first
	 */
	public List<String> getErrors() {
		synchronized (errors) {
			return new ArrayList<String>(errors);
		}
	}

	@Override
	public void logError(String applicationID, String entityID, String message) {
		String entry = "[" + applicationID + "/" + entityID + "] " + message;
		DIFLogger.getLogger().error(entry);

		synchronized (errors) {
			errors.addLast(entry);
			while (errors.size() > MAX_ENTRIES) {
				errors.removeFirst();
			}
		}
	}
}
