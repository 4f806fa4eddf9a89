package pt.bratevex.utils.bytecode.holders;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field of a class whose code is being generated.
 */
public class AttributeHolder {

	private final Map<String, AnnotationHolder> annotations = new LinkedHashMap<String, AnnotationHolder>();
	private final String name;
	private final String parentClassName;
	private final String type;

	public AttributeHolder(Field field) {
		this.name = field.getName();
		this.type = field.getType().getName();
		this.parentClassName = field.getDeclaringClass().getName();
		for (Annotation annotation : field.getAnnotations()) {
			annotations.put(annotation.annotationType().getName(), new AnnotationHolder(annotation));
		}
	}

	public Map<String, AnnotationHolder> getAnnotations() {
		return annotations;
	}

	public String getName() {
		return name;
	}

	public String getParentClassName() {
		return parentClassName;
	}

	public String getType() {
		return type;
	}
}
