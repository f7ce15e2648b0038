/*
 * Unchecked error raised by ActionDescriptor when a definition is malformed, duplicated or
 * inconsistent while configuration loads.
 */
package com.obtaren.msms.rest.common.configuration;

public class IllegalConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -3456034186177940859L;

    public IllegalConfigurationException() {
        super();
    }

    public IllegalConfigurationException(String message) {
        super(message);
    }

}
