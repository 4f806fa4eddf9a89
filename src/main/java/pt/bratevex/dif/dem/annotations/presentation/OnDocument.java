package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;

/**
 * A method that answers the document event of this id with an IDocumentResponse.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.presentation.PresentationAnnotationLogic")
public @interface OnDocument {

	/**
	 * The document event ID. The method answers that event with an IDocumentResponse.
	 */
	public String value();

}
