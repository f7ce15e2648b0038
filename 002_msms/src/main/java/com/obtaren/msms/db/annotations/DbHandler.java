package com.obtaren.msms.db.annotations;

import com.obtaren.msms.db.DbHandlerType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>DbHandler</code> annotation marks fields that are handled in a specific manner.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DbHandler {

    DbHandlerType value() default DbHandlerType.DEFAULT;

}
