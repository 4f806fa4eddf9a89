package pt.bratevex.dif.dem.annotations.entities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a stage (a page or endpoint) of a service. Without an id, the class's simple name in lower case is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StageDefinition {

	public String id() default "";

	public String name();

	/**
	 * The service's ID. Stage IDs must be unique ignoring case, because a later stage with the
	 * same ID is skipped.
	 */
	public String service();

}
