/*
 * Checks CipherImpl's static padding and DES parity helpers, and which bulk ciphers report
 * themselves usable.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CipherImplTest {

    @Test
    void addPaddingPadsAsTls() {
        byte[] data = new byte[16];
        // 5 bytes in an 8-byte block take 3 padding bytes, each holding 2, and the new length 8 is
        // returned.
        assertEquals(8, CipherImpl.addPadding(data, 0, 5, 8));
        assertEquals(2, data[5]);
        assertEquals(2, data[7]);
        // A full block still gets padded, with 8 bytes of value 7, for a total of 16.
        assertEquals(16, CipherImpl.addPadding(data, 0, 8, 8));
        assertEquals(7, data[8]);
        assertEquals(7, data[15]);
        // An 8-byte array leaves no room for the padding.
        assertThrows(IllegalArgumentException.class, () -> CipherImpl.addPadding(new byte[8], 0, 8, 8));
    }

    @Test
    void setOddParityGivesEveryKeyByteOddParity() {
        byte[] key = { 0x19, 0x34, 0x4F, 0x67, (byte) 0xD7, (byte) 0xEE, (byte) 0xA9, 0x53 };
        CipherImpl.setOddParity(key, 0);
        for (byte b : key) {
            assertEquals(1, Integer.bitCount(b & 0xFF) % 2);
        }
    }

    @Test
    void aes256IsUsableOnlyWhenItsCipherCanBeMade() {
        assertTrue(CipherSuiteConstants.RC4_128.isUsable());
        assertFalse(CipherSuiteConstants.AES_256.isUsable());
    }
}
