/*
 * Type annotation that can be read by reflection at run time and carries one required string
 * value.
 */
package pt.bratevex.dif.dem.annotations.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The channel a controller class serves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Channel {

	public String value();

}
