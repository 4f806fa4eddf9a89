package pt.bratevex.dif.utils.logging;

/**
 * Records the errors of the applications, by application and entity.
 */
public interface IErrorLogManager {

	/**
	 * Records one error message, attributed to the given application and entity.
	 */
	public void logError(String applicationID, String entityID, String message);
}
