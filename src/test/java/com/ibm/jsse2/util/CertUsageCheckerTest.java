/*
 * Checks that a checker built for an unrecognised usage string refuses any check with
 * CertificateException, even given null arguments.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class CertUsageCheckerTest {

    @Test
    void anUnsupportedUsageIsRefused() {
        CertUsageChecker checker = CertUsageChecker.create("checker", "no such usage");
        assertThrows(CertificateException.class, () -> checker.checkUsage(null, null));
    }
}
