package com.obtaren.msms.db.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Versions</code> annotation groups several <code>Version</code> annotations on a field.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Versions {

    /**
     * Version is not repeatable, so a field needing several ranges lists them here in one array.
     */
    Version[] value();

}
