package com.adobe.air;

import java.io.IOException;

/**
 * A failure of a packaging or signing step, with the program's error code for it.
 */
public class ADTException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int m_code;

    public ADTException(String message, int code)
    {
        super(message);
        m_code = code;
    }

    public int getCode()
    {
        return m_code;
    }
}
