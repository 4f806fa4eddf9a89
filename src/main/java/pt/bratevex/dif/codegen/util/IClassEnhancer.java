package pt.bratevex.dif.codegen.util;

/**
 * The generator that builds a class from the enhancements the annotation logic classes add.
 */
public interface IClassEnhancer {

	/**
	 * @return the fully qualified name of the class being enhanced
	 */
	public String getEnhancedClassName();

}
