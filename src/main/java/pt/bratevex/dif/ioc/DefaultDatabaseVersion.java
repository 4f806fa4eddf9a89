/*
 * Default database-version provider that always reports no version, returning null.
 */
package pt.bratevex.dif.ioc;

public class DefaultDatabaseVersion implements IDatabaseVersion {

	@Override
	public String getDataBaseVersion() {
		return null;
	}

}
