/*
 * Empty request class for the restful layer, with no fields or methods.
 */
package pt.bratevex.dif.presentation.restfull;

public class RestfullRequest {
	
}
