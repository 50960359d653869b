/*
 * Carries, beside the message, the path-validation reason and the certificate that failed.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXReason;
import java.security.cert.X509Certificate;

// A certificate that does not fit the usage it is checked for.
class UsageCertificateException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /**
     * The reason for a bad key usage, for callers to pass to the constructor.
     */
    static final CertPathValidatorException.Reason REASON = PKIXReason.INVALID_KEY_USAGE;

    final CertPathValidatorException.Reason reason;

    /**
     * Transient means it is not serialized, so it is null after deserialization.
     */
    final transient X509Certificate certificate;

    UsageCertificateException(String message, CertPathValidatorException.Reason reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }
}
