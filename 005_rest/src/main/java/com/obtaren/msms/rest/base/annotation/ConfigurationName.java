package com.obtaren.msms.rest.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that holds information about configuration entry name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationName {
	
	/**
	 * Returns configuration entry name.
	 * @return configuration entry name.
	 */
	String value();
	
}
