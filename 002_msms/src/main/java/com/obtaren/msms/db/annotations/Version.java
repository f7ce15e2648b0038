/*
 * Declares a runtime-retained field annotation bounding a version range with from and to, plus
 * inclusive and isSDS flags, all optional.
 */
package com.obtaren.msms.db.annotations;

import com.obtaren.core.state.VersionRange;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Version</code> annotation marks fields that are supported only per some specific version.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Version {

    /**
     * Defaults span Version_10_0 to Version_Unknown, with inclusive false.
     */
    VersionRange.VersionEnum from() default VersionRange.VersionEnum.Version_10_0;

    VersionRange.VersionEnum to() default VersionRange.VersionEnum.Version_Unknown;

    boolean inclusive() default false;

    boolean isSDS() default false;

}
