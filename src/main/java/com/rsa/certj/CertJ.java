package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_Session;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/** The context of the certj operations: the crypto device, its PKCS #11 sessions and a random object. */
public class CertJ {

    private final String device;
    private final JSAFE_Session[] sessions;
    private JSAFE_SecureRandom random;
    private final DatabaseService database = new DatabaseService();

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

    /** The service of the given type: 1, the context's database (a DatabaseService, in memory). */
    public Object bindServices(int type) throws NoServiceException {
        if (type != 1) {
            throw new NoServiceException("no service of type " + type);
        }
        return database;
    }

    /**
     * Adds to certPath the issuers of start found by subject in the path context's database, up
     * to a self-signed certificate, one whose issuer it lacks, or one already in the path. Only
     * certificates are gathered: crls, revocations and validationTime are not used.
     */
    public void buildCertPath(CertPathCtx pathCtx, Certificate start, Vector certPath, Vector crls,
            Vector revocations, Object validationTime) throws NoServiceException {
        if (pathCtx == null || pathCtx.getDatabase() == null) {
            throw new NoServiceException("no database to build a certification path from");
        }
        X509Certificate cert = (X509Certificate) start;
        while (!cert.getIssuerName().equals(cert.getSubjectName())) {
            Vector issuers = new Vector();
            pathCtx.getDatabase().selectCertificateBySubject(cert.getIssuerName(), issuers);
            if (issuers.isEmpty() || certPath.contains(issuers.elementAt(0))) {
                return;
            }
            cert = (X509Certificate) issuers.elementAt(0);
            certPath.addElement(cert);
        }
    }
}
