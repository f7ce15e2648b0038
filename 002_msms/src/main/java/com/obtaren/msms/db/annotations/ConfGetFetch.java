/*
 * Declares a runtime-retained field annotation whose one required element, command, names a
 * command string.
 */
package com.obtaren.msms.db.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConfGetFetch {

    String command();
}
