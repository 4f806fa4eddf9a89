package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;

/**
 * A method run by an AJAX request for the event of this id; its result goes to the JSON answer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.presentation.PresentationAnnotationLogic")
public @interface OnAJAX {

	/**
	 * The event ID an AJAX request must carry to run this method. The method's result goes into
	 * the JSON answer.
	 */
	public String value();

}
