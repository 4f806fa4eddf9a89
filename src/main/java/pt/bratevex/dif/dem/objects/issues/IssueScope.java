package pt.bratevex.dif.dem.objects.issues;

/**
 * When a usage issue was found.
 */
public enum IssueScope {
	/**
	 * The name is written as it stands into each recorded issue line.
	 */
	LOADTIME, RUNTIME
}
