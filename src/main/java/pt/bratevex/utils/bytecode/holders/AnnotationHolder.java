package pt.bratevex.utils.bytecode.holders;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An annotation found on a class member, with the members that were given a value.
 */
public class AnnotationHolder {

	/**
	 * @return holders of the annotations, by the annotation types' fully qualified names
	 */
	public static Map<String, AnnotationHolder> getHolders(Annotation[] annotations) {
		// Keeps the order in which reflection returns the annotations.
		Map<String, AnnotationHolder> holders = new LinkedHashMap<String, AnnotationHolder>();
		for (Annotation annotation : annotations) {
			holders.put(annotation.annotationType().getName(), new AnnotationHolder(annotation));
		}
		return holders;
	}

	private final Map<String, AnnotationMemberValueHolder> members = new LinkedHashMap<String, AnnotationMemberValueHolder>();
	private final String name;

	/**
	 * Reads the members whose value differs from the annotation type's default.
	 */
	public AnnotationHolder(Annotation annotation) {
		this.name = annotation.annotationType().getName();
		// For an annotation type the declared methods are its members.
		for (Method member : annotation.annotationType().getDeclaredMethods()) {
			try {
				Object value = member.invoke(annotation);
				// A member with no default has a null default value, so any value it holds is
				// kept.
				if (!Objects.equals(value, member.getDefaultValue())) {
					members.put(member.getName(), new AnnotationMemberValueHolder(member.getName(), value));
				}
			} catch (ReflectiveOperationException e) {
				// Rethrown unchecked so that the constructor declares no checked exception.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * @return the given members by name
	 */
	public Map<String, AnnotationMemberValueHolder> getMembers() {
		return members;
	}

	/**
	 * @return the annotation type's fully qualified name
	 */
	public String getName() {
		return name;
	}
}
