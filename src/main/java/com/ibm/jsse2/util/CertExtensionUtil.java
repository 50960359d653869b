package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;

// Looks up the extensions of certificates.
final class CertExtensionUtil {

    private CertExtensionUtil() {
    }

    static boolean hasExtension(X509Certificate certificate, String oid) {
        return certificate.getExtensionValue(oid) != null;
    }
}
