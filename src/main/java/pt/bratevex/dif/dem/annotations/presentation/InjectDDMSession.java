/*
 * Field-level marker kept at runtime whose meta-annotation names the logic class that, during
 * class enhancement, emits code filling the field with a new session.
 */
package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;
import pt.bratevex.dif.dem.annotations.metaannotations.Primary;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Primary
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.presentation.DDMAnnotationLogic")
public @interface InjectDDMSession {

}
