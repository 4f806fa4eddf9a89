package pt.bratevex.dif.dem.interfaces;

/**
 * An application of the DEM.
 */
public interface IApplication {

	/**
	 * The ID as declared, not lower-cased. Lookups through IDEMManager ignore case.
	 */
	public String getID();

	public String getName();
}
