package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * MessageDigest implementation that wraps multiple MessageDigest instances of
 * the same type. It is used when the underlying MessageDigest does not support
 * cloning: all instances are updated together, digests are computed from the
 * first one, and clone() hands out one of the remaining instances.
 */
final class MultiDigest extends MessageDigest implements Cloneable {

    /**
     * The wrapped MessageDigest instances, all of the same algorithm.
     */
    private final MessageDigest[] digests;

    /**
     * Constructor passed the MessageDigest that we have already created. It
     * becomes the first instance in the array; the remaining instances are
     * created here.
     *
     * @param digest The first instance of the MessageDigest instances
     * @param copies The total number of instances needed
     * @param name   The name of the digest algorithm
     */
    private MultiDigest(MessageDigest digest, int copies, String name)
            throws NoSuchAlgorithmException {
        super(name);
        digests = new MessageDigest[copies];
        digests[0] = digest;
        try {
            for (int i = 1; i < digests.length; i++) {
                if (DebugConfig.useNamedProvider()) {
                    digests[i] = MessageDigest.getInstance(name, strings[1]);
                } else {
                    digests[i] = MessageDigest.getInstance(name);
                }
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[0] + name + strings[2], e);
        }
    }

    /**
     * Creates a new MessageDigest of the given type. If the digest cannot be
     * cloned, a wrapper holding the given number of instances is returned.
     */
    static MessageDigest create(String algorithm, int copies)
            throws NoSuchAlgorithmException {
        MessageDigest digest = null;
        try {
            if (DebugConfig.useNamedProvider()) {
                digest = MessageDigest.getInstance(algorithm, strings[1]);
            } else {
                digest = MessageDigest.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[0] + algorithm + strings[2], e);
        }
        try {
            digest.clone();
            // cloning works, just return the instance we already have
            return digest;
        } catch (CloneNotSupportedException e) {
            // ok, need a wrapper
        }
        return new MultiDigest(digest, copies, algorithm);
    }

    private void checkState() {
        // not implemented now
    }

    @Override
    protected int engineGetDigestLength() {
        checkState();
        return digests[0].getDigestLength();
    }

    @Override
    protected void engineUpdate(byte input) {
        checkState();
        // Updated all initialized digests.
        for (int i = 0; i < digests.length && digests[i] != null; i++) {
            digests[i].update(input);
        }

    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        checkState();
        // Updated all initialized digests.
        for (int i = 0; i < digests.length && digests[i] != null; i++) {
            digests[i].update(input, offset, len);
        }
    }

    @Override
    protected byte[] engineDigest() {
        checkState();
        byte[] ret = digests[0].digest();
        resetOthers();
        return ret;
    }

    @Override
    protected int engineDigest(byte[] output, int index, int len)
            throws DigestException {
        checkState();
        int ret = digests[0].digest(output, index, len);
        resetOthers();
        return ret;
    }

    private void resetOthers() {
        // Reset all initialized digests except the first
        for (int i = 1; i < digests.length && digests[i] != null; i++) {
            digests[i].reset();
        }
    }

    @Override
    protected void engineReset() {
        checkState();
        // Reset all initialized digests
        for (int i = 0; i < digests.length && digests[i] != null; i++) {
            digests[i].reset();
        }
    }

    @Override
    public Object clone() {
        checkState();
        for (int i = digests.length - 1; i >= 0; i--) {
            MessageDigest digest = digests[i];
            if (digest != null) {
                digests[i] = null;
                return digest;
            }
        }

        throw new InternalError();
    }

    private static String[] strings = {
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
            xorToString("".toCharArray()),
    };

    // XOR each character with a repeating five-value key
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
