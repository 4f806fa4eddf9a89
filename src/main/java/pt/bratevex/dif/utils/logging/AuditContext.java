package pt.bratevex.dif.utils.logging;

/**
 * The identity that audit entries are attributed to: the application, and the user of the current
 * thread.
 */
public class AuditContext {

	private static volatile String				appName;

	/**
	 * Per thread. A pooled thread keeps its user until clearCurrentThread is called.
	 */
	private static final ThreadLocal<String>	currentUser	= new ThreadLocal<String>();

	public static void clearCurrentThread() {
		currentUser.remove();
	}

	public static String getAppName() {
		return appName;
	}

	public static String getUserForCurrentThread() {
		return currentUser.get();
	}

	public static void setAppName(String appName) {
		AuditContext.appName = appName;
	}

	public static void setUserForCurrentThread(String user) {
		currentUser.set(user);
	}
}
