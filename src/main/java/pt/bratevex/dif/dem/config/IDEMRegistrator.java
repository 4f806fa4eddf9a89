package pt.bratevex.dif.dem.config;

/**
 * Registers the entities of the DEM.
 */
public interface IDEMRegistrator {

	/**
	 * Registers every application, service and stage declared in the package and its sub-packages.
	 */
	public void registerMetaModelPackage(String packageName);

}
