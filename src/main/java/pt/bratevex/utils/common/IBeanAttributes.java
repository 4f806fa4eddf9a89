package pt.bratevex.utils.common;

/**
 * A bean whose attributes can be read by name.
 */
public interface IBeanAttributes {

	/**
	 * The value of the attribute, or null.
	 */
	public Object getAttribute(String attributeName);

	/**
	 * The value of the attribute as a string, or null.
	 */
	public String getAttributeAsString(String attributeName);
}
