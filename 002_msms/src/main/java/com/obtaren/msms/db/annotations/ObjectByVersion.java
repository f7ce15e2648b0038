package com.obtaren.msms.db.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>ObjectByVersion</code> annotation marks fields that are related to
 * an OBJECT THAT IS PER XIV VERSION - A single object of type %collection-name%.%entry-element-name%.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ObjectByVersion {

}
