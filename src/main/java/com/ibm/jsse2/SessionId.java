/*
 * Wraps the bytes of a session ID and compares IDs by content, so equal IDs match as hash keys.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

// The ID of a session: 32 bytes from the generator, or none.
final class SessionId {
    private final byte[] sessionId;

    /**
     * The generator is only used when random is true.
     */
    SessionId(boolean random, SecureRandom generator) {
        if (random) {
            sessionId = new byte[32];
            generator.nextBytes(sessionId);
        } else {
            sessionId = new byte[0];
        }
    }

    int getLength() {
        return sessionId.length;
    }

    byte[] getBytes() {
        // Returns a copy, so callers cannot change the stored ID.
        return sessionId.clone();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(sessionId);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SessionId && Arrays.equals(sessionId, ((SessionId) obj).sessionId);
    }
}
