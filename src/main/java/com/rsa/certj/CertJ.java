package com.rsa.certj;

import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_Session;
import java.security.NoSuchAlgorithmException;

/** The context of the certj operations: the crypto device, its PKCS #11 sessions and a random object. */
public class CertJ {

    private final String device;
    private final JSAFE_Session[] sessions;
    private JSAFE_SecureRandom random;

    /** A context on the named device with its sessions (null when the device needs none). */
    public CertJ(String device, JSAFE_Session[] sessions) {
        this.device = device;
        this.sessions = sessions;
    }

    public String getDevice() {
        return device;
    }

    public JSAFE_Session[] getPKCS11Sessions() {
        return sessions;
    }

    /** The context's random object, a SHA-256 generator on the device made on first use. */
    public synchronized JSAFE_SecureRandom getRandomObject() throws RandomException {
        if (random == null) {
            try {
                random = new JSAFE_SecureRandom("SHA-256", device);
            } catch (NoSuchAlgorithmException e) {
                throw new RandomException("no random object: " + e.getMessage());
            }
        }
        return random;
    }
}
