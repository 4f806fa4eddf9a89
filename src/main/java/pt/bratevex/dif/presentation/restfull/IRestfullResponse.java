/*
 * Empty marker interface for restful responses; it declares no methods.
 */
package pt.bratevex.dif.presentation.restfull;

public interface IRestfullResponse {
	
}
