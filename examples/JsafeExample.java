/*
 * Exercises the com.rsa JSAFE classes in four independent steps, each printing one line. It
 * computes a modular exponentiation of JCMPInt values built from hex text and generates a 256-bit
 * prime. It then runs an RC2 single-block round trip and an RSA-OAEP round trip whose key pair
 * comes from the JDK generator and is copied into JSAFE key objects.
 */
import com.rsa.jsafe.JA_RC2;
import com.rsa.jsafe.JA_RSAPrivateKey;
import com.rsa.jsafe.JA_RSAPublicKey;
import com.rsa.jsafe.JCMPInt;
import com.rsa.jsafe.JSAFE_AsymmetricCipher;
import com.rsa.jsafe.SizedSecretKey;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.HexFormat;

/** The com.rsa library: modular exponentiation and a generated prime with JCMPInt, an RC2 round trip, RSA-OAEP. */
public class JsafeExample {

    static JCMPInt of(String hex) {
        // toByteArray is big-endian two's complement, so a value with its top bit set gains a
        // leading zero byte: "fffffffffffffffffffffffd" becomes 13 bytes, and setValue receives
        // all of them.
        byte[] bytes = new BigInteger(hex, 16).toByteArray();
        JCMPInt value = new JCMPInt();
        value.setValue(bytes, 0, bytes.length);
        return value;
    }

    static String hex(JCMPInt value) {
        // Signum 1 reads the octets as an unsigned magnitude, so no sign can appear, and
        // toString(16) drops leading zeros.
        return new BigInteger(1, value.toOctetString()).toString(16);
    }

    public static void main(String[] args) throws Exception {
        JCMPInt base = of("123456789abcdef"), exponent = of("10001"), modulus = of("fffffffffffffffffffffffd");
        JCMPInt result = new JCMPInt();
        base.modExp(exponent, modulus, result);
        System.out.println("123456789abcdef^10001 mod fffffffffffffffffffffffd = " + hex(result));

        JCMPInt prime = new JCMPInt();
        while (!prime.generatePrime(256, of("10001"), 0, false, new SecureRandom())) {
            // a false return asks for another try
        }
        System.out.println("256-bit prime: " + hex(prime) + " (" + prime.getBitLength() + " bits)");

        SizedSecretKey key = new SizedSecretKey();
        key.setSecretKeyData(HexFormat.of().parseHex("ffffffffffffffff"), 0, 8);
        JA_RC2 rc2 = new JA_RC2(new int[] {64});
        rc2.initSecretKey(key, null);
        // Plaintext and both output arrays are exactly 8 bytes, one RC2 block, so a single
        // encryptBlock and decryptBlock cover the whole message.
        byte[] plain = "8 bytes!".getBytes("US-ASCII"), cipher = new byte[8], back = new byte[8];
        rc2.encryptBlock(plain, 0, cipher, 0);
        rc2.decryptBlock(cipher, 0, back, 0);
        System.out.println("RC2: " + HexFormat.of().formatHex(cipher) + ", decrypted: " + new String(back, "US-ASCII"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        JA_RSAPrivateKey privateKey = new JA_RSAPrivateKey();
        privateKey.setKeyData(new byte[][] {crt.getModulus().toByteArray(), crt.getPublicExponent().toByteArray(),
            crt.getPrivateExponent().toByteArray(), crt.getPrimeP().toByteArray(), crt.getPrimeQ().toByteArray(),
            crt.getPrimeExponentP().toByteArray(), crt.getPrimeExponentQ().toByteArray(), crt.getCrtCoefficient().toByteArray()});
        JA_RSAPublicKey publicKey = new JA_RSAPublicKey();
        publicKey.setKeyData(JA_RSAPublicKey.FORMAT, new byte[][] {crt.getModulus().toByteArray(), crt.getPublicExponent().toByteArray()});
        JSAFE_AsymmetricCipher oaep = JSAFE_AsymmetricCipher.getInstance("RSA/OAEP", null);
        // A 1024-bit modulus gives a 128-byte OAEP ciphertext, so encrypted holds exactly one;
        // getBytes here and new String below both use the default charset.
        byte[] message = "a secret".getBytes(), encrypted = new byte[128], decrypted = new byte[128];
        oaep.encryptInit(publicKey, new SecureRandom());
        int length = oaep.encryptUpdate(message, 0, message.length, encrypted, 0);
        // Update and Final each return the bytes they wrote, and Final writes at the running
        // offset, so length ends as the full ciphertext size; plainLength is summed the same way.
        length += oaep.encryptFinal(encrypted, length);
        oaep.decryptInit(privateKey);
        int plainLength = oaep.decryptUpdate(encrypted, 0, length, decrypted, 0);
        plainLength += oaep.decryptFinal(decrypted, plainLength);
        System.out.println("RSA-OAEP: " + length + "-byte ciphertext of \"a secret\" decrypts to \""
            + new String(decrypted, 0, plainLength) + "\"");
    }
}
