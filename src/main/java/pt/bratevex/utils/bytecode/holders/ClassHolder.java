package pt.bratevex.utils.bytecode.holders;

/**
 * A class whose code is being generated.
 */
public class ClassHolder {

	private final String fqName;

	public ClassHolder(String fqName) {
		// Stored as given; the name's format is not checked.
		this.fqName = fqName;
	}

	public String getFQName() {
		return fqName;
	}
}
