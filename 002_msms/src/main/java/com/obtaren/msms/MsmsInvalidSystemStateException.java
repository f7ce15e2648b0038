package com.obtaren.msms;

import com.obtaren.core.MsmsException;

/**
 * Invalid system state exception
 * @ingroup Core
 */
public class MsmsInvalidSystemStateException extends MsmsException
{
    private static final long serialVersionUID = 746166347515671494L;

    /**
     * Constructor. Implied wrong machine status (offline)
     */
    public MsmsInvalidSystemStateException()
    {
        // This takes no arguments, so every instance has the same title and the fixed detail
        // "Offline".
        super("Invalid system state", "Offline");
    }

    @Override
    public EXCEPTION_CODE getCode()
    {
        return EXCEPTION_CODE.INVALID_SYSTEM_STATE;
    }
}
