package com.obtaren.msms.db.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>MultipleArgumentVersion</code> annotation marks fields that perhaps have different arguments
 * per XIV versions.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MultipleArgumentVersion {

    /**
     * Each entry pairs one argument name with its own version range; the array has no default and
     * must be supplied.
     */
    ArgumentVersion[] argumentAndVersionTuples();

}
