package pt.bratevex.dif.dem.interfaces;

/**
 * A service of the DEM, part of an application.
 */
public interface IService {

	/**
	 * Null when no application is registered under the service's application ID.
	 */
	public IApplication getApplication();

	public String getID();

	public String getName();
}
