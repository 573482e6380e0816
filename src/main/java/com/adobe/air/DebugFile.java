package com.adobe.air;

/**
 * The program's debug log: writes to standard error while the system property "adt.debug" is "true".
 */
public final class DebugFile
{
    public static void log(String message)
    {
        if (isLogging())
        {
            System.err.println(message);
        }
    }

    public static boolean isLogging()
    {
        return Boolean.getBoolean("adt.debug");
    }
}
