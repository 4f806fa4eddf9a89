/*
 * Type annotation, readable at run time, that gives a stage's view target and its rendering
 * engine, which is jsp unless set.
 */
package pt.bratevex.dif.dem.annotations.stage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The view a stage is rendered with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface View {

	public String engine() default "jsp";

	public String target();

}
