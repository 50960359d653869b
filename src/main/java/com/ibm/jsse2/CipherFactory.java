package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

// Makes the JCE ciphers that the record ciphers run on.
final class CipherFactory {

    private CipherFactory() {
    }

    // A missing padding is reported as a missing algorithm
    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(e.getMessage());
            nsae.initCause(e);
            throw nsae;
        }
    }
}
