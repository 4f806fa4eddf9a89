package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;

/**
 * Requires a captcha on a form: on an @OnSubmit method for its form, or on a method with no
 * parameters returning boolean, for the form given in formName, when the method returns true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.presentation.PresentationAnnotationLogic")
public @interface Captcha {

	public String formName() default "";

}
