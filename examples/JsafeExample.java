import com.rsa.jsafe.JCMPInt;
import java.math.BigInteger;
import java.security.SecureRandom;

/** The com.rsa library: modular exponentiation and a generated prime with JCMPInt. */
public class JsafeExample {

    static JCMPInt of(String hex) {
        byte[] bytes = new BigInteger(hex, 16).toByteArray();
        JCMPInt value = new JCMPInt();
        value.setValue(bytes, 0, bytes.length);
        return value;
    }

    static String hex(JCMPInt value) {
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
    }
}
