package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;

/**
 * A method run when the form of this name is submitted with a submitAction that is one of the translations of save.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.presentation.PresentationAnnotationLogic")
public @interface OnSubmitSaveAction {

	/**
	 * The form name. A submission whose submitAction is not a translation of save does not run
	 * this method.
	 */
	public String value();

}
