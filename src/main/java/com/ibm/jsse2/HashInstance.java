/*
 * Builds record MAC trailers from one Mac or MessageDigest, chosen by protocol version, plus a
 * running sequence number. Each compute call writes the current number into a 13-byte header and
 * then advances it, so calls must follow record order. The Mac or digest is reused, and its final
 * step resets it.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// The MAC of the records of one direction: an HMAC over sequence number, type,
// version, length and data from TLS 1.0 on, the SSLv3 MAC (no version) before.
// The sequence number counts the records.
final class HashInstance {
    private final ProtocolVersion version;
    private final byte[] secret;
    private final int macSize;
    private final Mac mac;
    private final MessageDigest digest;
    private long sequence;

    HashInstance(CipherSuite.HashInfo info, ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
        this.version = version;
        this.secret = secret;
        this.macSize = info.length;
        // Versions are compared by value: 0x0300 (SSLv3) takes the digest branch, and 0x0301 and
        // up take HMAC.
        if (version.value >= ProtocolVersion.TLS10.value) {
            mac = Mac.getInstance("Hmac" + info.name);
            try {
                mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
            } catch (InvalidKeyException e) {
                // Rethrown as NoSuchAlgorithmException so the constructor has a single checked
                // exception.
                NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(e.getMessage());
                nsae.initCause(e);
                throw nsae;
            }
            digest = null;
        } else {
            mac = null;
            digest = MessageDigest.getInstance(info.name);
        }
    }

    int macLength() {
        return macSize;
    }

    byte[] compute(byte contentType, byte[] buf, int offset, int length) {
        byte[] header = new byte[13];
        // The sequence is written big-endian, so sequence 1 leaves bytes 0 to 6 at 0 and sets byte
        // 7 to 1.
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        }
        header[8] = contentType;
        header[9] = (byte) (version.value >>> 8);
        header[10] = (byte) version.value;
        header[11] = (byte) (length >>> 8);
        header[12] = (byte) length;
        sequence++;
        if (mac != null) {
            mac.update(header);
            mac.update(buf, offset, length);
            return mac.doFinal();
        }
        // A 16-byte MAC such as MD5 gets 48 pad bytes; others, such as SHA1's 20-byte MAC, get 40.
        byte[] pad = new byte[macSize == 16 ? 48 : 40];
        Arrays.fill(pad, (byte) 0x36);
        digest.update(secret);
        digest.update(pad);
        // The SSLv3 MAC leaves out the version: it takes bytes 0 to 8 (sequence and type), then
        // bytes 11 and 12 (length).
        digest.update(header, 0, 9);
        digest.update(header, 11, 2);
        digest.update(buf, offset, length);
        byte[] inner = digest.digest();
        Arrays.fill(pad, (byte) 0x5c);
        digest.update(secret);
        digest.update(pad);
        return digest.digest(inner);
    }
}
