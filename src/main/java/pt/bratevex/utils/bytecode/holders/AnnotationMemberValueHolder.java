package pt.bratevex.utils.bytecode.holders;

/**
 * The value of an annotation member.
 */
public class AnnotationMemberValueHolder {

	/**
	 * What a member with no value reads as.
	 */
	public static final String OMITTED = "CGID:Parameter ommited";

	private final String name;
	private final Object value;

	public AnnotationMemberValueHolder(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// A null value prints as OMITTED rather than "null".
		return value == null ? OMITTED : value.toString();
	}
}
