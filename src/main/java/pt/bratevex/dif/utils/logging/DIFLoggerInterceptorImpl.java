package pt.bratevex.dif.utils.logging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.log.LogLevel;

/**
 * Logs the requests and results of the stages that were marked for it. Stage ids are compared
 * ignoring case.
 */
public class DIFLoggerInterceptorImpl {

	/**
	 * A concurrent set, so stages can be marked while requests are being logged.
	 */
	private static final Set<String>	stagesToIntercept	= ConcurrentHashMap.newKeySet();

	private static String normalize(String stageID) {
		// A null ID is stored as "", so a null stage can be marked and found.
		return stageID == null ? "" : stageID.toLowerCase();
	}

	public static void addStageToInterpectList(String stageID) {
		stagesToIntercept.add(normalize(stageID));
	}

	public static boolean isStageInterceptable(String stageID) {
		return stagesToIntercept.contains(normalize(stageID));
	}

	/**
	 * Logs the request and its results when the stage is marked for it.
	 */
	public static void logRequest(String stageID, Object request, Object results) {
		if (isStageInterceptable(stageID)) {
			// The request and results are turned into strings only for marked stages.
			DIFLogger.getLogger().log(LogLevel.INFO, "Stage " + stageID + "\nRequest: " + request + "\nResults: " + results);
		}
	}

	public static void removeStageFromInterpectList(String stageID) {
		stagesToIntercept.remove(normalize(stageID));
	}
}
