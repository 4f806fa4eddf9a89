package pt.bratevex.dif.dem.annotations.entities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a service of an application. Without an id, the class's simple name in lower case is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceDefinition {

	/**
	 * The application's ID. It is looked up, ignoring case, only when getApplication is called, so
	 * it may be registered after the service.
	 */
	public String application();

	public String id() default "";

	public String name();

}
