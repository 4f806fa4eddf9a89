/*
 * Empty abstract base for restful response types that implements the marker interface.
 */
package pt.bratevex.dif.presentation.restfull;

public abstract class AbstractRestfullResponse implements IRestfullResponse {
	
}
