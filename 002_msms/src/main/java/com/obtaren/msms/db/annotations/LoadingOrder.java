/*
 * Declares a field annotation, kept at runtime so reflection can read it, holding one
 * DbObjectLoadingOrder value.
 */
package com.obtaren.msms.db.annotations;

import com.obtaren.msms.db.DbObjectLoadingOrder;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>LoadingOrder</code> annotation marks fields whose loading should be prioritized
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LoadingOrder {

    /**
     * Left unset, the value is DEFAULT.
     */
    DbObjectLoadingOrder value() default DbObjectLoadingOrder.DEFAULT;

}
