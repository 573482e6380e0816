package com.adobe.air;

import java.io.IOException;

/**
 * A failure of a packaging or signing step; the code tells the program's error kind.
 */
public class ADTException extends IOException
{
    private static final long serialVersionUID = 1L;

    public ADTException(String message, int code)
    {
        super(message);
    }
}
