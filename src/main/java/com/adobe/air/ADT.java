package com.adobe.air;

/**
 * The packaging program's start: parses one command and its options, then calls the packager classes.
 */
public final class ADT
{
    private static final String USAGE = "usage: java -jar adt.jar <command> [options]\n"
            + "commands:\n"
            + PackagerCommands.USAGE;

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
            case "package-ane":
            case "prepare-ane":
            case "sign-ane":
            case "package-app":
            case "prepare-app":
            case "package-from":
                return PackagerCommands.run(args);
            default:
                System.err.print(USAGE);
                return 1;
        }
    }
}
