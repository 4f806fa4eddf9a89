/*
 * Captures a field's name and its annotations, keyed by annotation type name, each holding only
 * the members whose values differ from the type's defaults.
 */
package pt.bratevex.utils.bytecode.holders;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A field of a class whose code is being generated.
 */
public class AttributeHolder {

	private final Map<String, AnnotationHolder> annotations;
	private final String name;

	public AttributeHolder(Field field) {
		this.name = field.getName();
		this.annotations = AnnotationHolder.getHolders(field.getAnnotations());
	}

	public Map<String, AnnotationHolder> getAnnotations() {
		return annotations;
	}

	public String getName() {
		return name;
	}
}
