package com.obtaren.msms;

import com.obtaren.core.MsmsException;

/**
 * The title is the same for every instance; only the backend status message passed in varies.
 */
public class MsmsAdministrationNotSupportedException extends MsmsException {

    /**
     * Constructor.
     * 
     * @param statusMsg       string that describes problem and returned from backend
     */
    public MsmsAdministrationNotSupportedException(String statusMsg) {
        super("No Remote Mishmash available", statusMsg);
    }

    @Override
    public EXCEPTION_CODE getCode() {
        return EXCEPTION_CODE.ADMINISTRATION_NOT_SUPPORTED;
    }
}
