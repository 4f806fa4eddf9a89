package pt.bratevex.dif.dem.objects.parameters.errors;

/**
 * The kind of a parameter error.
 */
public enum ParameterErrorType {
	/**
	 * Constraints report CONSTRAINT unless they override it, as "required" does with MISSING.
	 */
	CONSTRAINT, MISSING, OTHER
}
