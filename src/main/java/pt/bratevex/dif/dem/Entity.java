package pt.bratevex.dif.dem;

/**
 * The kinds of entity of the DEM.
 */
public enum Entity {
	/**
	 * Listed from the top down: an application holds services, and a service holds stages.
	 */
	APPLICATION, SERVICE, STAGE
}
