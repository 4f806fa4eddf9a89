package pt.bratevex.dif.features.themes;

/**
 * Holds the active theme.
 */
public interface IThemeManager {

	/**
	 * @return the active theme's values that differ from the template's, as LESS variable
	 *         declarations
	 */
	public String getConfigurationsInLESS(boolean replaceDocumentIDWithImageURL);

}
