/*
 * Holds the cache-control token "no-cache" as a shared constant.
 */
package pt.bratevex.dif.presentation.renderers;

public class CacheInfoConstants {
		
	public static final String NO_CACHE = "no-cache";
	
}
