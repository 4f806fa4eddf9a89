package pt.bratevex.utils.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reads bean values through dotted property paths ("address.city").
 */
public final class BeanInspector {

	private BeanInspector() {
	}

	/**
	 * Each step is read from a Map key, a public getter (getX / isX) or, failing those, a field
	 * (private ones too). Returns null when any step is null or cannot be read.
	 */
	public static Object getValue(Object bean, String path) {
		if (bean == null || StringUtils.isBlank(path)) {
			return null;
		}
		Object current = bean;
		// split drops trailing empty steps, so "a.b." reads as "a.b".
		for (String step : path.split("\\.")) {
			if (current == null) {
				return null;
			}
			// Steps are trimmed, so "a . b" reads as "a.b".
			current = getStepValue(current, step.trim());
		}
		return current;
	}

	/**
	 * Walks the fields along the dotted path, searching each class hierarchy. Returns the final
	 * value's toString(), or null when a field is missing, unreadable or null. Never throws.
	 */
	public static String getPrivateAttributeValueAsString(Object obj, String dottedFieldPath) {
		if (obj == null || StringUtils.isBlank(dottedFieldPath)) {
			return null;
		}
		try {
			Object current = obj;
			for (String fieldName : dottedFieldPath.split("\\.")) {
				Field field = findField(current.getClass(), fieldName.trim());
				if (field == null) {
					return null;
				}
				current = field.get(current);
				if (current == null) {
					return null;
				}
			}
			return current.toString();
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	private static Object getStepValue(Object current, String step) {
		// For a Map the step is the key itself, so an empty step looks up the key "".
		if (current instanceof Map) {
			return ((Map<?, ?>) current).get(step);
		}
		// An empty step (from "a..b") on a bean reads as null.
		if (step.isEmpty()) {
			return null;
		}
		// The step "city" tries getCity() first, then isCity().
		String suffix = Character.toUpperCase(step.charAt(0)) + step.substring(1);
		for (String methodName : new String[] {"get" + suffix, "is" + suffix}) {
			try {
				Method method = current.getClass().getMethod(methodName);
				// A void method with an accessor name is skipped and the next name is tried.
				if (method.getReturnType() != void.class) {
					// getMethod finds only public methods, but one declared in a non-public class
					// still needs setAccessible.
					if (!method.canAccess(current)) {
						method.setAccessible(true);
					}
					return method.invoke(current);
				}
			} catch (NoSuchMethodException e) {
				// try the next accessor
			} catch (Exception e) {
				// Any other failure, including an exception thrown by the getter, gives null
				// without trying the field.
				return null;
			}
		}
		try {
			Field field = findField(current.getClass(), step);
			return field == null ? null : field.get(current);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The field with that name in the class or its superclasses, made accessible; null if absent
	 * or it cannot be made accessible.
	 */
	private static Field findField(Class<?> clazz, String fieldName) {
		// The nearest declaration wins, so a subclass field hides a superclass field of the same
		// name.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				// setAccessible throws a RuntimeException for module-encapsulated members, which
				// gives null.
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (RuntimeException e) {
				return null;
			}
		}
		return null;
	}
}
