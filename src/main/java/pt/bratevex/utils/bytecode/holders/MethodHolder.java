package pt.bratevex.utils.bytecode.holders;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A method of a class whose code is being generated.
 */
public class MethodHolder {

	/**
	 * @return the JVM descriptor of a type, such as "I" or "Ljava/lang/String;"
	 */
	private static String descriptor(Class<?> type) {
		// An array's Class name is already a descriptor with dots: "[Ljava.lang.String;" becomes
		// "[Ljava/lang/String;" and "[I" stays as it is.
		if (type.isArray()) {
			return type.getName().replace('.', '/');
		}
		if (type.isPrimitive()) {
			switch (type.getName()) {
				case "boolean": return "Z";
				case "byte": return "B";
				case "char": return "C";
				case "short": return "S";
				case "int": return "I";
				case "long": return "J";
				case "float": return "F";
				case "double": return "D";
				// Among primitive types only void reaches this, since void.class.isPrimitive() is
				// true.
				default: return "V";
			}
		}
		// Nested classes keep their "$" binary name, as in "Lpkg/Outer$Inner;".
		return "L" + type.getName().replace('.', '/') + ";";
	}

	private final Map<String, AnnotationHolder> annotations;
	private final String name;
	private final String parentClassName;
	private final String signature;

	public MethodHolder(Method method) {
		this.name = method.getName();
		this.parentClassName = method.getDeclaringClass().getName();
		StringBuilder builder = new StringBuilder("(");
		for (Class<?> parameter : method.getParameterTypes()) {
			builder.append(descriptor(parameter));
		}
		// For boolean m(String s, int[] a) this gives "(Ljava/lang/String;[I)Z".
		this.signature = builder.append(")").append(descriptor(method.getReturnType())).toString();
		this.annotations = AnnotationHolder.getHolders(method.getAnnotations());
	}

	/**
	 * @return the method's annotations by fully qualified name
	 */
	public Map<String, AnnotationHolder> getAnnotations() {
		return annotations;
	}

	public String getName() {
		return name;
	}

	public String getParentClassName() {
		return parentClassName;
	}

	/**
	 * @return the JVM descriptor, such as "(Lpt/bratevex/dif/controller/interfaces/IDIFContext;)Z"
	 */
	public String getSignature() {
		return signature;
	}
}
