package pt.bratevex.dif.dem.managers.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;

/**
 * Collects the misuses of the framework found while loading or running the entities.
 */
public class UsageIssuesManagerImpl {

	/**
	 * One shared instance for the whole process; getInstance never returns null.
	 */
	private static final UsageIssuesManagerImpl instance = new UsageIssuesManagerImpl();

	public static UsageIssuesManagerImpl getInstance() {
		return instance;
	}

	/**
	 * Callers can iterate the list returned by getIssues while issues are still being added.
	 */
	private final List<String> issues = new CopyOnWriteArrayList<String>();

	/**
	 * Records and logs an issue.
	 */
	public void addIssue(IssueType type, IssueScope scope, String location, String description, Exception exception) {
		String issue = type + " " + scope + " " + location + ": " + description;
		issues.add(issue);
		// ERROR and WARN log at the level of the same name; any other type logs at INFO. An
		// exception is always logged at ERROR.
		DIFLogger.getLogger().log(type == IssueType.ERROR ? LogLevel.ERROR : (type == IssueType.WARN ? LogLevel.WARN : LogLevel.INFO), issue);
		if (exception != null) {
			DIFLogger.getLogger().log(LogLevel.ERROR, exception);
		}
	}

	/**
	 * @return each issue as "TYPE SCOPE location: description"
	 */
	public List<String> getIssues() {
		return issues;
	}
}
