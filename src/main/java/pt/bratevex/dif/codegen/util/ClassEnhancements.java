package pt.bratevex.dif.codegen.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The enhancements of one generated class, by method name.
 */
public class ClassEnhancements {

	/**
	 * Insertion-ordered, so methods stay in the order they were first asked for.
	 */
	private final Map<String, ClassMethodEnhancement> methodEnhancements = new LinkedHashMap<String, ClassMethodEnhancement>();

	/**
	 * @return the method's enhancement, made when there is none yet
	 */
	public ClassMethodEnhancement getMethodEnhancement(String methodName) {
		// Never returns null: a missing method is added empty.
		ClassMethodEnhancement enhancement = methodEnhancements.get(methodName);
		if (enhancement == null) {
			enhancement = new ClassMethodEnhancement(methodName);
			methodEnhancements.put(methodName, enhancement);
		}
		return enhancement;
	}

	public Map<String, ClassMethodEnhancement> getMethodEnhancements() {
		return methodEnhancements;
	}
}
