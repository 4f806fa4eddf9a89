package pt.bratevex.dif.dem.annotations.entities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an application, the top entity of the DEM.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApplicationDefinition {

	/**
	 * When left empty, DEMManagerImpl uses the class's simple name in lower case as the ID.
	 */
	public String id() default "";

	public String name();

	public String provider() default "";

}
