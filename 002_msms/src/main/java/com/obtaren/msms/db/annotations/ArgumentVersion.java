package com.obtaren.msms.db.annotations;

import com.obtaren.core.state.VersionRange;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>ArgumentVersion</code> annotations marks fields that are supported only per some specific argument
 * version.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ArgumentVersion {

    VersionRange.VersionEnum from() default VersionRange.VersionEnum.Version_10_0;

    VersionRange.VersionEnum to() default VersionRange.VersionEnum.Version_Unknown;

    boolean inclusive() default false;

    /**
     * argument has no default, so every use must name it; from, to and inclusive default as in
     * Version.
     */
    String argument();

}
