package com.adobe.air.ipa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPASigningTest
{
    @TempDir
    Path dir;

    /** A thin arm64 executable: header, __TEXT and __LINKEDIT segment commands, one page of code, link-edit data. */
    private static byte[] machO()
    {
        ByteBuffer b = ByteBuffer.allocate(4096 + 16).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0xfeedfacf).putInt(0x0100000c).putInt(0).putInt(2).putInt(2).putInt(144).putInt(0).putInt(0);
        String[] names = { "__TEXT", "__LINKEDIT" };
        for (int i = 0; i < 2; i++)
        {
            b.putInt(0x19).putInt(72).put(Arrays.copyOf(names[i].getBytes(StandardCharsets.US_ASCII), 16));
            b.putLong(0x100000000L + i * 4096L).putLong(4096).putLong(i * 4096L).putLong(i == 0 ? 4096 : 16);
            b.putInt(5 - 4 * i).putInt(5 - 4 * i).putInt(0).putInt(0);
        }
        return b.array();
    }

    @Test
    void signingStopsWhereTheIssuerChainIsLoaded() throws Exception
    {
        File keystore = dir.resolve("id.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "pkcs12", "-storepass", "secret", "-alias", "dev",
                "-keyalg", "RSA", "-dname", "CN=Developer: Test (ABCDE12345), OU=ABCDE12345, O=Test, C=US")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            ks.load(in, "secret".toCharArray());
        }
        PrivateKey key = (PrivateKey) ks.getKey("dev", "secret".toCharArray());
        Certificate[] chain = ks.getCertificateChain("dev");
        File entitlements = dir.resolve("entitlements.plist").toFile();
        Files.writeString(entitlements.toPath(), "<plist version=\"1.0\"><dict><key>application-identifier</key>"
                + "<string>ABCDE12345.com.example.hello</string></dict></plist>");
        byte[] info = "<plist/>".getBytes(StandardCharsets.UTF_8);
        byte[][] hashes = { MessageDigest.getInstance("SHA-1").digest(info),
                MessageDigest.getInstance("SHA-256").digest(info) };
        File binary = dir.resolve("hello").toFile();
        Files.write(binary.toPath(), machO());

        // MachoSigner.loadCertificateChain asks for a CertificateFactory whose type is a hidden string (read as "")
        CertificateException app = assertThrows(CertificateException.class, () -> IPASigning.signExecutable(binary,
                key, chain, entitlements, "com.example.hello", hashes, hashes, "debug"));
        CertificateException framework = assertThrows(CertificateException.class, () -> IPASigning.signFramework(
                binary, key, chain, entitlements, "com.example.framework", hashes, null, "debug"));
        for (CertificateException e : new CertificateException[] { app, framework })
        {
            assertEquals("java.security.cert.CertificateFactory", e.getStackTrace()[0].getClassName());
            assertEquals("loadCertificateChain", e.getStackTrace()[1].getMethodName());
        }
        assertArrayEquals(machO(), Files.readAllBytes(binary.toPath()));
    }
}
