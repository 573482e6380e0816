package com.adobe.air;

/**
 * The packaging program's start: parses one command and its options, then calls the packager classes.
 */
public final class ADT
{
    private static final String USAGE = "usage: java -jar adt.jar <command> [options]\n"
            + "commands:\n";

    private ADT()
    {
    }

    public static void main(String[] args)
    {
        System.exit(run(args));
    }

    /** Runs one command; returns the exit status. */
    static int run(String[] args)
    {
        String command = args.length == 0 ? "" : args[0];
        switch (command)
        {
            default:
                System.err.print(USAGE);
                return 1;
        }
    }
}
