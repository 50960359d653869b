/*
 * Tests MultiDigest.create: a digest that supports cloning is expected back unwrapped, while one
 * that refuses cloning comes back as a MultiDigest whose clones still hold the bytes fed in before
 * cloning.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

class MultiDigestTest {

    // A digest that can't be cloned
    public static final class NoCloneDigest extends MessageDigestSpi {
        /**
         * Every call is forwarded to a real SHA-256, so results can be checked against plain
         * SHA-256; without Cloneable, the inherited clone throws CloneNotSupportedException.
         */
        private final MessageDigest sha256;

        /**
         * Public and no-argument so the provider lookup can create it by reflection.
         */
        public NoCloneDigest() throws NoSuchAlgorithmException {
            sha256 = MessageDigest.getInstance("SHA-256");
        }

        protected void engineUpdate(byte input) {
            sha256.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
            sha256.update(input, offset, len);
        }

        protected byte[] engineDigest() {
            return sha256.digest();
        }

        protected void engineReset() {
            sha256.reset();
        }
    }

    @Test
    void aCloneableDigestComesBackAsItIs() throws Exception {
        assertFalse(MultiDigest.create("SHA-256", 2) instanceof MultiDigest);
    }

    @Test
    void anUncloneableDigestIsUpdatedInCopiesHandedOutByClone() throws Exception {
        // Anonymous subclass because this Provider constructor is protected.
        Provider provider = new Provider("MultiDigestTest", 1.0, "") {
        };
        provider.put("MessageDigest.NOCLONE", NoCloneDigest.class.getName());
        // The provider joins the end of the preference list and stays registered for the rest of
        // the JVM.
        Security.addProvider(provider);
        MessageDigest digest = MultiDigest.create("NOCLONE", 3);
        assertTrue(digest instanceof MultiDigest);
        digest.update(new byte[] {1, 2, 3});
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3});
        assertArrayEquals(expected, ((MessageDigest) digest.clone()).digest());
        // A second clone gives the same result, so digesting one clone leaves the original's data
        // untouched.
        assertArrayEquals(expected, ((MessageDigest) digest.clone()).digest());
        assertArrayEquals(expected, digest.digest());
    }
}
