/*
 * Dispatches on the first argument and returns a process exit status. The certificate command is
 * handled here: it parses its options, generates an RSA key pair and a self-signed certificate,
 * and writes both to a PKCS#12 file. Six packaging commands go to PackagerCommands.run with the
 * full argument array. Any other command prints the usage and yields 1.
 */
package com.adobe.air;

import com.adobe.air.certificate.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * The packaging program's start: parses one command and its options, then calls the packager classes.
 */
public final class ADT
{
    private static final String USAGE = "usage: java -jar adt.jar <command> [options]\n"
            + "commands:\n"
            + "  certificate -cn <name> -validity <years> <key size> <pfx file> <password>\n"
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
        // No arguments yields "", which falls to the default branch: usage and status 1.
        String command = args.length == 0 ? "" : args[0];
        switch (command)
        {
            case "certificate":
                return certificate(args);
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

    /**
     * certificate: a new RSA key pair of the given size and its self-signed certificate for
     * CN=name, stored in a PKCS#12 file under the password.
     */
    private static int certificate(String[] args)
    {
        String name = null;
        String validity = null;
        List<String> rest = new ArrayList<>();
        // Starts at 1 to skip the command word; options and positional arguments may come in any
        // order, and a trailing "-cn" with no value lands in rest. Example: certificate -cn Me
        // -validity 25 2048 out.p12 pw gives name Me, validity 25 and rest [2048, out.p12, pw].
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].equals("-cn") && i + 1 < args.length)
                name = args[++i];
            else if (args[i].equals("-validity") && i + 1 < args.length)
                validity = args[++i];
            else
                rest.add(args[i]);
        }
        // A repeated option keeps its last value; exactly three positional arguments are required:
        // key size, file, password.
        if (name == null || validity == null || rest.size() != 3)
        {
            System.err.print(USAGE);
            return 1;
        }
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(Integer.parseInt(rest.get(0)));
            KeyPair pair = generator.generateKeyPair();
            byte[] der = new X509Certificate(new X500Principal("CN=" + name), (RSAPrivateKey) pair.getPrivate(),
                    (RSAPublicKey) pair.getPublic(), Integer.parseInt(validity)).getEncoded();
            // The certificate built by the com.adobe.air class is reparsed from its DER bytes into
            // a JDK Certificate, the type KeyStore.setKeyEntry takes.
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            char[] password = rest.get(2).toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with a null stream sets up an empty keystore; without a load, setKeyEntry
            // throws.
            store.load(null, null);
            store.setKeyEntry(name, pair.getPrivate(), password, new Certificate[] {certificate});
            try (OutputStream out = new FileOutputStream(rest.get(1)))
            {
                store.store(out, password);
            }
            return 0;
        }
        catch (IllegalArgumentException | GeneralSecurityException | IOException e)
        {
            // A non-numeric key size or validity raises NumberFormatException, an
            // IllegalArgumentException, so it ends here with status 1.
            System.err.println("certificate: " + e);
            return 1;
        }
    }
}
