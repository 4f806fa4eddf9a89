package pt.bratevex.dif.dem.annotations.metaannotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class that generates the code of the annotation it marks.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface AnnotationLogicClass {

	/**
	 * A fully qualified class name, e.g.
	 * "pt.bratevex.dif.dem.annotations.presentation.PresentationAnnotationLogic".
	 */
	public String value();

}
