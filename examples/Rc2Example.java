// Keys RC2 (64 effective key bits) with an 8-byte key, encrypts one block and decrypts it again.
import com.rsa.jsafe.JA_RC2;
import com.rsa.jsafe.SizedSecretKey;
import java.util.HexFormat;

public class Rc2Example
{
    public static void main(String[] args) throws Exception
    {
        SizedSecretKey key = new SizedSecretKey();
        key.setSecretKeyData(HexFormat.of().parseHex("ffffffffffffffff"), 0, 8);
        JA_RC2 rc2 = new JA_RC2(new int[] {64});
        rc2.initSecretKey(key, null);
        byte[] plain = "8 bytes!".getBytes("US-ASCII");
        byte[] cipher = new byte[8];
        byte[] back = new byte[8];
        rc2.encryptBlock(plain, 0, cipher, 0);
        rc2.decryptBlock(cipher, 0, back, 0);
        System.out.println("encrypted: " + HexFormat.of().formatHex(cipher) + ", decrypted: " + new String(back, "US-ASCII"));
    }
}
