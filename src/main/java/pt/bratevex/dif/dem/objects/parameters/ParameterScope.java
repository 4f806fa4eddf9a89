package pt.bratevex.dif.dem.objects.parameters;

/**
 * Where a parameter's value comes from.
 */
public enum ParameterScope {
	/**
	 * A null scope becomes REQUEST when a parameter is initialized.
	 */
	REQUEST, SESSION, STAGE
}
