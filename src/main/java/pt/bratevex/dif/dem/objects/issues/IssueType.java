package pt.bratevex.dif.dem.objects.issues;

/**
 * The severity of a usage issue.
 */
public enum IssueType {
	/**
	 * Each type is logged at the log level of the same name.
	 */
	ERROR, INFO, WARN
}
