package com.obtaren.msms;

import com.obtaren.core.MsmsException;

/**
 * Exception for the operation that is forbidden for the user
 *
 */
public class MsmsOperationForbiddenForUser extends MsmsException
{
    private static final long serialVersionUID = 2533802210757684560L;

    /**
     * Default constructor
     */
    public MsmsOperationForbiddenForUser()
    {
        // Both texts are fixed, so the refused user and command are never carried in the message.
        super("User unauthorized for command", "Not Authorized");
    }

    @Override
    public EXCEPTION_CODE getCode()
    {
        return EXCEPTION_CODE.OPERATION_FORBIDDEN;
    }

}
