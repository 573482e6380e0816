package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateCommandTest
{
    static
    {
        // As `java -jar` runs it: without assertions in the certificate class (set before it loads).
        CertificateCommandTest.class.getClassLoader()
                .setClassAssertionStatus("com.adobe.air.certificate.X509Certificate", false);
    }

    @TempDir
    Path dir;

    private String run(String... args)
    {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try
        {
            assertEquals(1, ADT.run(args));
        }
        finally
        {
            System.setErr(err);
        }
        return captured.toString();
    }

    // The signature algorithm's name is a hidden string that reads "": getEncoded cannot sign and
    // returns no bytes, which the JDK does not take as a certificate, so no file is written.
    @Test
    void commandStopsWhereTheCertificateIsEmpty()
    {
        Path pfx = dir.resolve("me.pfx");
        String err = run("certificate", "-cn", "Me", "-validity", "2", "1024", pfx.toString(), "secret");
        assertTrue(err.contains("Could not parse certificate") && err.contains("Empty input"), err);
        assertFalse(pfx.toFile().exists());
    }

    @Test
    void unknownKeySizeFails()
    {
        Path pfx = dir.resolve("me.pfx");
        assertTrue(run("certificate", "-cn", "Me", "-validity", "2", "100", pfx.toString(), "pw")
                .contains("InvalidParameterException"));
        assertTrue(run("certificate", "-cn", "Me", "-validity", "2", "big", pfx.toString(), "pw")
                .contains("NumberFormatException"));
        assertTrue(run("certificate", "-cn", "Me", "1024", pfx.toString(), "pw").startsWith("usage"));
        assertFalse(pfx.toFile().exists());
    }
}
