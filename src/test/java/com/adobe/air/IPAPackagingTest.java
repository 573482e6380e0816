/*
 * Builds a minimal iOS input set in a temporary folder: a key store, entitlements and Info.plist
 * files, an application descriptor, a SWF and a small executable. It then runs package-app for the
 * ipa target with -codesign. The run is expected to stop with status 2 and a CertificateException.
 * The test then checks that the executable is unchanged byte for byte and that no ipa was written.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPAPackagingTest
{
    @TempDir
    Path dir;

    /** A thin arm64 executable: header, __TEXT and __LINKEDIT segment commands, one page of code, link-edit data. */
    private static byte[] machO()
    {
        // The buffer is little-endian; 4096 + 16 bytes hold one page for __TEXT plus the 16 bytes
        // of __LINKEDIT, which is exactly where the second segment's file range ends.
        ByteBuffer b = ByteBuffer.allocate(4096 + 16).order(ByteOrder.LITTLE_ENDIAN);
        // The header is eight 32-bit words, 32 bytes in all; the fifth and sixth words declare two
        // load commands taking 144 bytes, twice the 72 of each segment command.
        b.putInt(0xfeedfacf).putInt(0x0100000c).putInt(0).putInt(2).putInt(2).putInt(144).putInt(0).putInt(0);
        String[] names = { "__TEXT", "__LINKEDIT" };
        for (int i = 0; i < 2; i++)
        {
            // Each 72-byte segment command holds its type and size, a 16-byte name padded with
            // zeros, then four 64-bit fields.
            b.putInt(0x19).putInt(72).put(Arrays.copyOf(names[i].getBytes(StandardCharsets.US_ASCII), 16));
            // For i = 0 and 1, the addresses are 0x100000000 and 0x100001000, each spans 4096
            // bytes in memory, the file offsets are 0 and 4096, and the file sizes are 4096 and
            // 16.
            b.putLong(0x100000000L + i * 4096L).putLong(4096).putLong(i * 4096L).putLong(i == 0 ? 4096 : 16);
            // 5 - 4 * i gives 5 for __TEXT and 1 for __LINKEDIT in both protection fields; neither
            // segment has sections or flags.
            b.putInt(5 - 4 * i).putInt(5 - 4 * i).putInt(0).putInt(0);
        }
        return b.array();
    }

    /** The start's iOS packaging with -codesign runs into MachoSigner through IPAOutputStream.finalizeSig. */
    @Test
    void iosPackagingStopsWhereMachoSignerLoadsTheIssuerChain() throws Exception
    {
        File keystore = dir.resolve("id.p12").toFile();
        // The subject's OU value is the same as the prefix of application-identifier in the
        // entitlements written below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "pkcs12", "-storepass", "secret", "-alias", "dev",
                "-keyalg", "RSA", "-dname", "CN=Developer: Test (ABCDE12345), OU=ABCDE12345, O=Test, C=US")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File entitlements = write("entitlements.plist", "<plist version=\"1.0\"><dict><key>application-identifier</key>"
                + "<string>ABCDE12345.org.example.App</string></dict></plist>");
        File info = write("Info.plist", "<plist version=\"1.0\"><dict/></plist>");
        File app = write("app.xml", "<application xmlns='http://ns.example.org/application/33.0'><id>org.example.App</id>"
                + "<filename>App</filename><versionNumber>1.0</versionNumber><initialWindow><content>main.swf</content>"
                + "</initialWindow></application>");
        // Written as ISO-8859-1, so each escaped character is one byte: an eight-byte SWF header
        // with version 30 and all length bytes zero.
        write("main.swf", "FWS\u001e\0\0\0\0");
        File binary = dir.resolve("App").toFile();
        Files.write(binary.toPath(), machO());
        File ipa = dir.resolve("out.ipa").toFile();

        PrintStream err = System.err;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setErr(new PrintStream(text, true));
        int status;
        try
        {
            // -codesign takes the executable, the entitlements and then the same Info.plist twice,
            // before the usual -C source and signing options.
            status = ADT.run(new String[] { "package-app", "-target", "ipa", ipa.getPath(), app.getPath(), "-codesign",
                    binary.getPath(), entitlements.getPath(), info.getPath(), info.getPath(), "-C", dir.toString(), "main.swf",
                    "-keystore", keystore.getPath(), "-storepass", "secret" });
        } finally
        {
            System.setErr(err);
        }
        // MachoSigner.loadCertificateChain asks for a CertificateFactory whose type is a hidden string (read as "")
        assertEquals(2, status);
        // Nothing but that one line reaches stderr.
        assertEquals(CertificateException.class.getName() + ":  not found", text.toString().trim());
        // The executable is compared with a freshly built copy, which shows the failed signing
        // left it untouched.
        assertArrayEquals(machO(), Files.readAllBytes(binary.toPath()));
        assertFalse(ipa.exists());
    }

    private File write(String name, String text) throws Exception
    {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.ISO_8859_1).toFile();
    }
}
