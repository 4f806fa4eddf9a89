package pt.bratevex.dif.ioc;

/**
 * Supplies the database version string through the IoC registry.
 */
public interface IDatabaseVersion {

	/**
	 * @return version of the Database
	 */
	String getDataBaseVersion();
}
