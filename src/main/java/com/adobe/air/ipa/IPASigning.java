package com.adobe.air.ipa;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Where iOS packaging creates MachoSigner: signs a thin 64-bit Mach-O executable or framework binary in place.
 */
final class IPASigning
{
    private IPASigning()
    {
    }

    /**
     * Signs the application's executable.
     *
     * @param chain the signing certificate chain, leaf first
     * @param infoPlistHashes the SHA-1 and SHA-256 digests of the application's Info.plist
     * @param codeResourcesHashes the SHA-1 and SHA-256 digests of its CodeResources
     */
    static void signExecutable(File binary, PrivateKey key, Certificate[] chain, File entitlementsPlist, String appId,
            byte[][] infoPlistHashes, byte[][] codeResourcesHashes, String configType)
            throws IOException, GeneralSecurityException
    {
        MachoSigner signer = newSigner(key, chain, configType);
        signer.setApplicationIdentifier(appId);
        signer.setEntitlementsPlist(new EntitlementsPlist(entitlementsPlist));
        signer.setHashInfoPlist(infoPlistHashes[0], infoPlistHashes[1]);
        signer.setHashCodeResources(codeResourcesHashes[0], codeResourcesHashes[1]);
        signer.prepareToSign();
        signer.sign(binary, 64);
    }

    /**
     * Signs a framework's binary; codeResourcesHashes is null for a framework without CodeResources (built in).
     */
    static void signFramework(File binary, PrivateKey key, Certificate[] chain, File entitlementsPlist,
            String frameworkId, byte[][] infoPlistHashes, byte[][] codeResourcesHashes, String configType)
            throws IOException, GeneralSecurityException
    {
        MachoSigner signer = newSigner(key, chain, configType);
        signer.setFrameworkIdentifier(frameworkId);
        signer.setFrameworkEntitlementsPlist(new EntitlementsPlist(entitlementsPlist));
        signer.setHashFrameworkInfoPlist(infoPlistHashes[0], infoPlistHashes[1]);
        if (codeResourcesHashes != null)
        {
            signer.setHashFrameworkCodeResources(codeResourcesHashes[0], codeResourcesHashes[1]);
        }
        signer.prepareToSignFramework(codeResourcesHashes == null);
        signer.sign(binary, 64);
    }

    private static MachoSigner newSigner(PrivateKey key, Certificate[] chain, String configType)
            throws GeneralSecurityException
    {
        if (!MachoSigner.supportsCodeSigning())
        {
            throw new GeneralSecurityException("Mach-O code signing needs java.base's sun.security.pkcs, "
                    + "sun.security.util and sun.security.x509 packages exported");
        }
        MachoSigner signer = new MachoSigner();
        signer.setPrivateKey(key);
        signer.setSignerCertificate(chain[0]);
        signer.setCertificateChain(chain);
        signer.setConfig(configType);
        return signer;
    }
}
