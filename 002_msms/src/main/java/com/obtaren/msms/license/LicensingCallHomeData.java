/*
 * Declares no fields or methods; it only marks a serializable type with a fixed version id.
 */
package com.obtaren.msms.license;

import java.io.Serializable;

/**
 * Licensing data sent with the call-home report; carried in LicensingData.
 */
public class LicensingCallHomeData implements Serializable {

	private static final long serialVersionUID = 1L;
}
