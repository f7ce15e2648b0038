/*
 * Common type of reply map values, Serializable so that maps of these values can be serialized as
 * a whole.
 */
package com.obtaren.core.common.util;

import java.io.Serializable;

/**
 * A value of a response map: a string (MsmsStringValue) or a list of maps (MsmsCollectionValue).
 */
public interface IMsmsParameterValue extends Serializable {

	Object getValue();
}
