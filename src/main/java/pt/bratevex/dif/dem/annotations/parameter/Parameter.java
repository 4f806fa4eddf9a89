package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A stage field that holds a request parameter of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

	/**
	 * Constraints separated by commas, such as "required" or "maxfilesize=512".
	 */
	public String constraints() default "";

	/**
	 * A trusted parameter is never sanitized.
	 */
	public boolean trusted() default false;

}
