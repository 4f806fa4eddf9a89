package pt.bratevex.dif.codegen.util;

/**
 * The source lines added to one generated method, and the code that ends it.
 */
public class ClassMethodEnhancement {

	private final String methodName;
	private StringBuilder source = new StringBuilder();
	/**
	 * Null means the generator's default terminator ends the method.
	 */
	private String terminatorCode = null;

	public ClassMethodEnhancement(String methodName) {
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * Returns the builder itself, so appending to it changes this method's source.
	 */
	public StringBuilder getSource() {
		return source;
	}

	/**
	 * @return the code run after every added line, or null
	 */
	public String getTerminatorCode() {
		return terminatorCode;
	}

	public void setSource(StringBuilder source) {
		this.source = source;
	}

	public void setTerminatorCode(String terminatorCode) {
		this.terminatorCode = terminatorCode;
	}
}
