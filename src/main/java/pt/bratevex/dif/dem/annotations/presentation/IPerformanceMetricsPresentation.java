/*
 * Contract for objects that render performance metrics as a JSON string.
 */
package pt.bratevex.dif.dem.annotations.presentation;

public interface IPerformanceMetricsPresentation {

	public String toJSON();

}
