package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;

/**
 * A method that validates the form of this name before its submit methods run.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.presentation.PresentationAnnotationLogic")
public @interface OnSubmitValidationLogic {

	/**
	 * The form name. This method runs before the submit methods of the same form.
	 */
	public String value();

}
