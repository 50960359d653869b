/*
 * Checks whether an X.509 certificate fits the usage chosen when the checker was created.
 * checkUsage compares that usage string against entries of decodedStrings: one value accepts the
 * certificate without checks, three other values each pick a check method, and any other value is
 * rejected. Each check reads the certificate's critical extension OIDs and tests a key usage bit,
 * the extended key purposes and a required extension through CertExtensionUtil. It then strikes
 * the OIDs it handles and fails if any critical OID is left. All constants and messages come from
 * the static initializer, which passes each string through xorChars and then decodeString.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks key usage and extended key usage of certificates.
 */
class CertUsageChecker {
    /**
     * Critical extension OID that the checks treat as handled.
     */
    private static final String handledExtensionOid;

    /**
     * Extended key purposes accepted by the usage type check.
     */
    private static final String firstTypePurposeOid;

    /**
     * Extended key purpose required by the strict check.
     */
    private static final String strictCheckPurposeOid;

    /**
     * Extended key purpose required by the conditional check.
     */
    private static final String conditionalCheckPurposeOid;

    /**
     * Extended key purpose accepted in place of any other.
     */
    private static final String fallbackPurposeOid;

    /**
     * One of the three purposes accepted by checkUsageType; the certificate needs only one of
     * them.
     */
    private static final String thirdTypePurposeOid;

    /**
     * One of the three purposes accepted by checkUsageType; the certificate needs only one of
     * them.
     */
    private static final String secondTypePurposeOid;

    /**
     * Extension required by the strict check.
     */
    private static final String strictCheckExtension;

    /**
     * Extension required by the usage type check.
     */
    private static final String usageTypeExtension;

    /**
     * Extension required by the conditional check.
     */
    private static final String conditionalCheckExtension;

    /**
     * The Digital Signature bit position in the key usage extension.
     */
    private static final int DIGITAL_SIGNATURE_BIT = 0;

    /**
     * The Key Encipherment bit position in the key usage extension.
     */
    private static final int KEY_ENCIPHERMENT_BIT = 2;

    /**
     * Usage types that require the digital signature bit.
     */
    private static final Collection digitalSignatureTypes;

    /**
     * Usage types that require the key encipherment bit.
     */
    private static final Collection keyEnciphermentTypes;

    /**
     * Compared with entries of decodedStrings in checkUsage and checkWithConditionalExtension; a
     * null usage makes checkUsage throw NullPointerException.
     */
    private final String usage;

    private final String name;

    /**
     * Holds the usage names, the critical OIDs to strike and the exception messages, all read by
     * fixed index, so the slot order set in the static block must not change.
     */
    private static String[] decodedStrings;

    static {
        // Every value goes through both decoding stages in the same order, xorChars first and
        // decodeString second; swapping them changes the result for one-character inputs.
        String[] decoded = new String[18];
        firstTypePurposeOid = decodeString(xorChars(""));

        strictCheckExtension = decodeString(xorChars(""));

        strictCheckPurposeOid = decodeString(xorChars(""));

        conditionalCheckExtension = decodeString(xorChars(""));

        secondTypePurposeOid = decodeString(xorChars(""));

        conditionalCheckPurposeOid = decodeString(xorChars(""));

        handledExtensionOid = decodeString(xorChars(""));

        fallbackPurposeOid = decodeString(xorChars(""));

        usageTypeExtension = decodeString(xorChars(""));

        thirdTypePurposeOid = decodeString(xorChars(""));

        decoded[0] = decodeString(xorChars(""));

        decoded[1] = decodeString(xorChars(""));

        decoded[2] = decodeString(xorChars(""));

        decoded[3] = decodeString(xorChars(""));

        decoded[4] = decodeString(xorChars(""));

        decoded[5] = decodeString(xorChars(""));

        decoded[6] = decodeString(xorChars(""));

        decoded[7] = decodeString(xorChars(""));

        decoded[8] = decodeString(xorChars(""));

        decoded[9] = decodeString(xorChars(""));

        decoded[10] = decodeString(xorChars(""));

        decoded[11] = decodeString(xorChars(""));

        decoded[12] = decodeString(xorChars(""));

        decoded[13] = decodeString(xorChars(""));

        decoded[14] = decodeString(xorChars(""));

        decoded[15] = decodeString(xorChars(""));

        decoded[16] = decodeString(xorChars(""));

        decoded[17] = decodeString(xorChars(""));

        decodedStrings = decoded;
        // A usage type in this list needs the digital signature bit in checkUsageType.
        digitalSignatureTypes = Arrays.asList(new String[] {
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars(""))
        });

        // Checked before digitalSignatureTypes, so a type in both lists needs only the key
        // encipherment bit.
        keyEnciphermentTypes = Arrays.asList(new String[] {
                decodeString(xorChars(""))
        });
    }

    private CertUsageChecker(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    /**
     * Creates an instance of {@code CertUsageChecker}.
     *
     * @param name the name.
     * @param usage the usage type.
     * @return the new instance of {@code CertUsageChecker}.
     */
    static CertUsageChecker create(String name, String usage) {
        return new CertUsageChecker(name, usage);
    }

    /**
     * Checks the key usage of a certificate and the extended key usage(s).
     *
     * @param certificate the certificate.
     * @param parameters the optional parameters specifying usage types.
     * @throws CertificateException if the certificate does not fit the usage or the usage is not supported.
     */
    void checkUsage(X509Certificate certificate, Object parameters) throws CertificateException {
        // This usage accepts any certificate, so no certificate field is read.
        if (usage.equals(decodedStrings[16])) {
            return;
        }

        if (usage.equals(decodedStrings[13])) {
            // For this usage, parameters must be a String or null, or the cast throws
            // ClassCastException; a null value reaches the unsupported-type branch of
            // checkUsageType.
            checkUsageType(certificate, (String)parameters);
        } else if (usage.equals(decodedStrings[17])) {
            checkWithRequiredExtension(certificate);
        } else if (usage.equals(decodedStrings[14])) {
            checkWithConditionalExtension(certificate);
        } else if (usage.equals(decodedStrings[11])) {
            // Shares the check with the usage above; inside, a test on usage decides whether the
            // extension is required.
            checkWithConditionalExtension(certificate);
        } else {
            // Unknown usages fail with the message followed by the usage string.
            throw new CertificateException(decodedStrings[15] + usage);
        }
    }

    private Set getCriticalExtensionOids(X509Certificate certificate) {
        Set criticalExtensionOIDs = certificate.getCriticalExtensionOIDs();
        // A certificate with no critical extensions yields null here, so the empty set lets the
        // later removals and the emptiness test run unchanged.
        if (criticalExtensionOIDs == null) {
            criticalExtensionOIDs = Collections.EMPTY_SET;
        }
        return criticalExtensionOIDs;
    }

    private void removeExtraOid(Set criticalExtensionOIDs) throws CertificateException {
        // Changes the caller's set; whatever is still in it after this removal was not handled by
        // the check, and its listing becomes the exception message.
        criticalExtensionOIDs.remove(decodedStrings[12]);
        if (!criticalExtensionOIDs.isEmpty()) {
            throw new CertificateException(criticalExtensionOIDs.toString());
        }
    }

    private boolean hasExtendedKeyUsage(X509Certificate certificate,
            Set criticalExtensionOIDs, String usageOid) throws CertificateException {
        List usageOids = certificate.getExtendedKeyUsage();
        // With no extended key usage, every purpose counts as allowed.
        if (usageOids == null) {
            return true;
        }

        // The fallback purpose stands in for any requested one, so a certificate listing only it
        // passes every purpose test.
        return usageOids.contains(usageOid) || usageOids.contains(fallbackPurposeOid);
    }

    private boolean hasKeyUsageBit(X509Certificate certificate, int bit)
            throws CertificateException {
        boolean[] bits = certificate.getKeyUsage();
        // With no key usage extension, every bit counts as set.
        if (bits == null) {
            return true;
        }
        // The length test keeps a short array from failing with an index error: for bits of length
        // 1, bit 2 gives false rather than an exception.
        return bits.length > bit && bits[bit];
    }

    private void checkWithRequiredExtension(X509Certificate certificate) throws CertificateException {
        // The set is read before the checks but changed only after all of them pass.
        Set criticalExtensionOIDs = getCriticalExtensionOids(certificate);

        if (!hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new UsageCertificateException(decodedStrings[0],
                    UsageCertificateException.REASON, certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalExtensionOIDs, strictCheckPurposeOid)) {
            throw new UsageCertificateException(decodedStrings[1],
                    UsageCertificateException.REASON, certificate);
        }

        if (!CertExtensionUtil.hasExtension(certificate, strictCheckExtension)) {
            throw new UsageCertificateException(decodedStrings[2],
                        UsageCertificateException.REASON, certificate);
        }

        // These three OIDs count as handled only once every test above has passed; any other
        // critical OID makes removeExtraOid throw.
        criticalExtensionOIDs.remove(decodedStrings[3]);
        criticalExtensionOIDs.remove(handledExtensionOid);
        criticalExtensionOIDs.remove(decodedStrings[4]);
        removeExtraOid(criticalExtensionOIDs);
    }

    private void checkUsageType(X509Certificate certificate, String param)
            throws CertificateException {
        Set criticalExtensionOIDs = getCriticalExtensionOids(certificate);

        // The type picks the required key usage bit; a type in neither list fails with the message
        // followed by the type.
        if (keyEnciphermentTypes.contains(param)) {
            if (!hasKeyUsageBit(certificate, KEY_ENCIPHERMENT_BIT)) {
                throw new UsageCertificateException(decodedStrings[8],
                        UsageCertificateException.REASON, certificate);
            }
        } else if (digitalSignatureTypes.contains(param)) {
            if (!hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_BIT)) {
                throw new UsageCertificateException(decodedStrings[0],
                        UsageCertificateException.REASON, certificate);
            }
        } else {
            throw new CertificateException(decodedStrings[7] + param);
        }

        // Fails only when none of the three purposes is present; the fallback purpose or a missing
        // extended key usage makes each test true.
        if (!hasExtendedKeyUsage(certificate,
                criticalExtensionOIDs, firstTypePurposeOid) &&
                !hasExtendedKeyUsage(certificate, criticalExtensionOIDs, secondTypePurposeOid) &&
                !hasExtendedKeyUsage(certificate, criticalExtensionOIDs,
                thirdTypePurposeOid)) {
            throw new UsageCertificateException(decodedStrings[6],
                    UsageCertificateException.REASON, certificate);
        }

        if (!CertExtensionUtil.hasExtension(certificate, usageTypeExtension)) {
            throw new UsageCertificateException(decodedStrings[5],
                    UsageCertificateException.REASON, certificate);
        }

        criticalExtensionOIDs.remove(decodedStrings[3]);
        criticalExtensionOIDs.remove(handledExtensionOid);
        criticalExtensionOIDs.remove(decodedStrings[4]);
        removeExtraOid(criticalExtensionOIDs);
    }

    private void checkWithConditionalExtension(X509Certificate certificate) throws CertificateException {
        Set criticalExtensionOIDs = getCriticalExtensionOids(certificate);

        // The digital signature bit and the purpose are required for both usages handled here.
        if (!hasKeyUsageBit(certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new UsageCertificateException(decodedStrings[0],
                    UsageCertificateException.REASON, certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalExtensionOIDs, conditionalCheckPurposeOid)) {
            throw new UsageCertificateException(decodedStrings[9],
                    UsageCertificateException.REASON, certificate);
        }

        // For the usage in decodedStrings[11] the extension is not required and decodedStrings[4]
        // is left in the set, so a critical extension with that OID makes removeExtraOid throw.
        if (!usage.equals(decodedStrings[11])) {
            if (!CertExtensionUtil.hasExtension(certificate, conditionalCheckExtension)) {
                throw new UsageCertificateException(decodedStrings[10],
                            UsageCertificateException.REASON, certificate);
            }

            // Struck only after the extension was found, so with this usage it counts as handled
            // only when present.
            criticalExtensionOIDs.remove(decodedStrings[4]);
        }

        // Struck for both usages, after the tests above.
        criticalExtensionOIDs.remove(decodedStrings[3]);
        criticalExtensionOIDs.remove(handledExtensionOid);

        removeExtraOid(criticalExtensionOIDs);
    }

    // First decoding stage: a single-char string gets its char flipped.
    private static char[] xorChars(String input) {
        // Longer inputs pass through unchanged; only a one-character input is altered.
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            // That character is later XORed again with key 101, since it sits at index 0 in
            // decodeString.
            chars[0] ^= 15;
        }
        return chars;
    }

    // Second decoding stage: XORs each char with a key cycling over five values.
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key depends only on the position, so index 7 gives 7 % 5 = 2 and key 41, and the
            // same input always gives the same output.
            switch (index % 5) {
            case 0:
                key = 101;
                break;
            case 1:
                key = 25;
                break;
            case 2:
                key = 41;
                break;
            case 3:
                key = 22;
                break;
            default:
                key = 15;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        // Interning returns one shared instance for equal results.
        return new String(chars).intern();
    }
}
