/*
 * Wraps a JCE Cipher so that the record layer can encrypt and decrypt data in place, in either a
 * byte array or a ByteBuffer. create maps a cipher suite's bulk cipher to an algorithm, builds the
 * Cipher and calls init, which sets up the key and IV and records the block size. Block ciphers
 * get padding in the TLS style: encrypt methods add it before the Cipher runs, and decrypt methods
 * check and strip it afterwards. A block size of 0 marks a stream cipher, which gets no padding.
 * The shared PASSTHROUGH instance has no Cipher, and every encrypt or decrypt call on it returns
 * the data unchanged.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// This class implements *both* the block and stream ciphers referenced by
// cipher suites.
//
final class CipherImpl implements CipherSuiteConstants {

    // Constant for the null cipher
    //
    static final CipherImpl PASSTHROUGH = new CipherImpl();
    /**
     * Set once when the class loads; each debug dump below runs only when this is non-null and the
     * matching Debug option is on.
     */
    private static final Debug debug = Debug.getInstance(toText(toChars("")));
    /**
     * Decides how strictly removePadding and removeBufferPadding check the padding bytes on
     * decryption.
     */
    private final ProtocolVersion protocol;
    private final String algorithm;
    /**
     * Null only for PASSTHROUGH; each encrypt and decrypt method tests this first and returns the
     * input length when it is null.
     */
    private final Cipher cipher;
    /**
     * Set by init; 0 means a stream cipher, and then no padding is added or removed.
     */
    private int blockSize;

    // The passthrough cipher leaves data unchanged
    private CipherImpl()
    {
        this.protocol = ProtocolVersion.NULL_VERSION;
        this.algorithm = null;
        this.cipher = null;
    }

    /**
     * The Cipher comes back uninitialised, so create must call init before the instance is used.
     */
    private CipherImpl(ProtocolVersion protocol, String algorithm) throws NoSuchAlgorithmException
    {
        this.protocol = protocol;
        this.algorithm = algorithm;
        this.cipher = CipherFactory.getCipher(this.algorithm);

    }

    static CipherImpl create(ProtocolVersion protocol, CipherSuite.BulkCipher suite, byte key[], byte iv[],
            boolean forEncryption) throws NoSuchAlgorithmException
    {

        // The support check runs before the null-cipher test, so CIPHER_NULL must itself be marked
        // supported to reach PASSTHROUGH.
        if (suite.supported == false) {
            throw new NoSuchAlgorithmException(strings[14] + suite);
        }

        String algorithm = null;

        // Handle the case that the cipher is NULL. This is a valid cipher to use,
        // it just does NO encryption.
        //
        if (suite == CIPHER_NULL) {
            return (CipherImpl.PASSTHROUGH);
        }

        // Several suites share one algorithm name; for example RC4_128 and RC4_40 both use
        // strings[11], and the key length alone tells them apart.
        if (suite == RC4_128) {
            algorithm = strings[11];

        } else if (suite == TRIPLE_DES) {
            algorithm = strings[15];

        } else if (suite == DES_CBC) {
            algorithm = strings[12];

        } else if (suite == DES40) {
            algorithm = strings[12];

        } else if (suite == RC2_40) {
            algorithm = strings[9];

        } else if (suite == RC4_40) {
            algorithm = strings[11];

        } else if ((suite == AES_128) || (suite == AES_256)) {
            algorithm = strings[13];
        }

        if (algorithm == null) {
            throw new NoSuchAlgorithmException(strings[14] + suite);
        } else {
            try {
                // Any failure while building or initialising the Cipher, such as a bad key or IV,
                // is rethrown as NoSuchAlgorithmException with the original as its cause, so
                // callers deal with a single checked type.
                CipherImpl cipher = new CipherImpl(protocol, algorithm);
                cipher.init(key, iv, forEncryption);
                return (cipher);
            } catch (NoSuchAlgorithmException e) {
                // rethrow without modifying the message
                //
                throw (e);
            } catch (Exception e) {
                NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(strings[10] + suite.name);
                nsae.initCause(e);
                throw (nsae);
            } catch (ExceptionInInitializerError e) {
                // ExceptionInInitializerError is an Error and not an Exception, so the catch above
                // misses it and it needs a clause of its own.
                NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(strings[10] + suite.name);
                nsae.initCause(e);
                throw (nsae);
            }
        }
    }

    private void init(byte[] realKey, byte[] realIv, boolean forEncryption) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // The base algorithm is the text before the first '/', or the whole string when there is
        // none; it names the key and chooses the key preparation.
        int mode, i = this.algorithm.indexOf('/');

        if (i == -1)
            i = this.algorithm.length();

        String baseAlgorithm = this.algorithm.substring(0, i);

        // Parity is set on the caller's key array in place, on one 8-byte segment or on three
        // segments at offsets 0, 8 and 16, so the array must hold at least 8 or 24 bytes.
        if (baseAlgorithm.equalsIgnoreCase(strings[19])) {
            CipherImpl.setOddParity(realKey, 0);
        } else if (baseAlgorithm.equalsIgnoreCase(strings[16])) {
            CipherImpl.setOddParity(realKey, 0);
            CipherImpl.setOddParity(realKey, 8);
            CipherImpl.setOddParity(realKey, 16);
        }

        SecretKeySpec skey = new SecretKeySpec(realKey, baseAlgorithm);
        AlgorithmParameterSpec param = null;

        // A null IV gives a null parameter spec; for the base algorithm in strings[20] the IV is
        // passed with an effective key size of the key length times 8, so a 5-byte key gives 40
        // bits.
        if (realIv != null) {
            if (baseAlgorithm.equalsIgnoreCase(strings[20]))
                param = new RC2ParameterSpec((realKey.length * 8), realIv);
            else
                param = new IvParameterSpec(realIv);
        }

        mode = forEncryption == true ? (Cipher.ENCRYPT_MODE) : (Cipher.DECRYPT_MODE);

        this.cipher.init(mode, skey, param);

        if ((debug != null) && Debug.isOn(strings[17]))
            System.out.println(strings[21] + this.algorithm + strings[18] + this.cipher.getProvider());

        // A block size of 1 is treated like 0, so a cipher that reports single-byte blocks is
        // handled as a stream cipher and is not padded.
        this.blockSize = this.cipher.getBlockSize();

        if (this.blockSize == 1) {
            this.blockSize = 0;
        }
    }

    int encryptInPlace(byte[] out, int outOff, int len) {

        // Passthrough: the bytes are left as they are and the full length counts as processed.
        if (this.cipher == null)
            return (len);
        try {
            // The padding is written into the array after the data, so the caller must leave room;
            // addPadding throws IllegalArgumentException if it does not fit.
            if (this.blockSize != 0) {
                len = addPadding(out, outOff, len, this.blockSize);
            }

            if ((debug != null) && Debug.isOn(strings[2])) {
                try {
                    HexDumpEncoder dumper = new HexDumpEncoder();

                    System.out.println(strings[8] + len);
                    ByteArrayOutputStream hexdumpOut = new ByteArrayOutputStream();
                    dumper.encodeBuffer(new ByteArrayInputStream(out, outOff, len), hexdumpOut);

                    System.out.println(hexdumpOut.toString(strings[3]));
                } catch (IOException ioe) {
                    // Should not happen
                }
            }
            // Encrypts in place, with output over input; because the data is already padded to
            // whole blocks, the Cipher must return exactly len bytes, and anything else is treated
            // as a provider fault.
            int i = this.cipher.update(out, outOff, len, out, outOff);

            if (i != len)
                throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());

            return (i);
        } catch (ShortBufferException sbe) {
            // A short output buffer is turned into an unchecked exception, so callers do not have
            // to declare it.
            throw new ArrayIndexOutOfBoundsException(sbe.toString());
        }
    }

    int encryptBuffer(ByteBuffer out) {
        int len = out.remaining();

        if (this.cipher == null) {
            // Passthrough still consumes the buffer, moving position to limit, just as real
            // encryption does.
            out.position(out.limit());
            return (len);
        }
        try {
            int outOff = out.position();

            if (this.blockSize != 0) {
                // addBufferPadding leaves position and limit at the end of the padding, so
                // position is moved back to the start and remaining() then covers data plus
                // padding.
                len = addBufferPadding(out, this.blockSize);
                out.position(outOff);
            }

            if ((debug != null) && Debug.isOn(strings[2])) {
                try {
                    HexDumpEncoder dumper = new HexDumpEncoder();

                    System.out.println(strings[8] + len);
                    ByteArrayOutputStream hexdumpOut = new ByteArrayOutputStream();
                    dumper.encodeBuffer(out, hexdumpOut);

                    System.out.println(hexdumpOut.toString(strings[3]));
                } catch (IOException ioe) {
                    // Should not happen
                }
                // The hex dump reads the buffer forward, so position is reset before encrypting.
                out.position(outOff);
            }

            // Cipher.update rejects the same ByteBuffer object as both input and output, so a
            // duplicate sharing the same content and indices serves as the input; both positions
            // advance, and a mismatch means output and input got out of step.
            ByteBuffer inDup = out.duplicate();
            int i = this.cipher.update(inDup, out);

            if (out.position() != inDup.position())
                throw new RuntimeException(strings[7]);

            if (i != len)
                throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());

            return (i);
        } catch (ShortBufferException sbe) {
            RuntimeException re = new RuntimeException(sbe.toString());

            re.initCause(sbe);
            throw re;
        }
    }

    int decryptInPlace(byte[] in, int inOff, int len) throws BadPaddingException {

        if (this.cipher == null)
            return (len);
        try {
            // Decrypts in place first, because the padding can only be read from the plaintext;
            // the debug dump therefore shows the plaintext together with its padding.
            int i = this.cipher.update(in, inOff, len, in, inOff);

            if (i != len)
                throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());

            if ((debug != null) && Debug.isOn(strings[2])) {
                try {
                    HexDumpEncoder dumper = new HexDumpEncoder();

                    System.out.println(strings[1] + i);
                    ByteArrayOutputStream hexdumpOut = new ByteArrayOutputStream();
                    dumper.encodeBuffer(new ByteArrayInputStream(in, inOff, i), hexdumpOut);

                    System.out.println(hexdumpOut.toString(strings[3]));
                } catch (IOException ioe) {
                    // Should not happen
                }
            }
            // The returned length leaves out the padding; the padding bytes stay in the array.
            if (this.blockSize != 0) {
                i = removePadding(in, inOff, i, this.blockSize, this.protocol);
            }
            return (i);
        } catch (ShortBufferException sbe) {
            throw new ArrayIndexOutOfBoundsException(sbe.toString());
        }
    }

    int decryptBuffer(ByteBuffer in) throws BadPaddingException {
        int len = in.remaining();

        if (this.cipher == null) {
            in.position(in.limit());
            return (len);
        }
        try {
            int inOff = in.position();

            // Same duplicate trick as in encryptBuffer; after update, in's position sits at the
            // end of the plaintext it wrote.
            ByteBuffer outDup = in.duplicate();
            int i = this.cipher.update(outDup, in);

            if (i != len)
                throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());

            if ((debug != null) && Debug.isOn(strings[2])) {
                // Moved back to the start so that the dump covers the decrypted bytes.
                in.position(inOff);
                try {
                    HexDumpEncoder dumper = new HexDumpEncoder();

                    System.out.println(strings[1] + i);
                    ByteArrayOutputStream hexdumpOut = new ByteArrayOutputStream();
                    dumper.encodeBuffer(in, hexdumpOut);

                    System.out.println(hexdumpOut.toString(strings[3]));
                } catch (IOException ioe) {
                    // Should not happen
                }
            }

            if (this.blockSize != 0) {
                // removeBufferPadding reads from position to limit, so position must be back at
                // the start of the plaintext.
                in.position(inOff);
                i = removeBufferPadding(in, this.blockSize, this.protocol);
            }
            return (i);
        } catch (ShortBufferException sbe) {
            RuntimeException re = new RuntimeException(sbe.toString());

            re.initCause(sbe);
            throw re;
        }
    }

    // Pad the current data w/shared impl. if block cipher is used
    //
    static int addPadding(byte[] data, int offset, int len, int blockSize) {

        // Add the padding data
        //
        int padLen = len + 1;

        // Rounds len+1 up to a whole number of blocks, the extra byte being the pad-length byte;
        // for example len 13 with block size 8 gives 14, then 21, then 21 - 5 = 16, so padCount is
        // 3.
        if (padLen % blockSize != 0) {
            padLen += blockSize - 1;
            padLen = padLen - (padLen % blockSize);
        }

        // Each of the padCount bytes holds padCount-1, so the last byte tells the receiver how
        // many bytes come before it; with len 15 and block size 8 a single byte of 0 is added.
        byte padCount = (byte) (padLen - len);

        if (data.length < offset + padLen) {
            throw new IllegalArgumentException(strings[22]);
        }

        int offset2 = offset + len;

        for (int i = 0; i < padCount; i++) {
            data[offset2++] = (byte) (padCount - 1);
        }
        return (padLen);
    }

    private static int addBufferPadding(ByteBuffer out, int blockSize) {
        int len = out.remaining();
        int outOff = out.position();
        int padLen = len + 1;

        if (padLen % blockSize != 0) {
            padLen += blockSize - 1;
            padLen = padLen - (padLen % blockSize);
        }

        byte padCount = (byte) (padLen - len);

        // Extends the limit over the padding; limit() throws IllegalArgumentException if the
        // buffer's capacity is smaller than outOff plus padLen.
        out.limit(outOff + padLen);

        int offset2 = outOff + len;

        for (int i = 0; i < padCount; i++)
            out.put(offset2++, (byte) (padCount - 1));

        // Leaves position and limit both at the end of the padded data, so the caller must reset
        // position itself, as encryptBuffer does.
        out.position(offset2);
        out.limit(offset2);
        return (padLen);
    }

    /**
     * Uses the same rounding as addPadding so a caller can size output in advance; for example 20
     * bytes with block size 16 give 21, then 36, then 32.
     */
    int paddedLength(int preCiphertextSize) {
        int ciphertextSize;

        if (blockSize != 0) {
            ciphertextSize = preCiphertextSize + 1;
            if (ciphertextSize % blockSize != 0) {
                ciphertextSize += blockSize - 1;
                ciphertextSize = ciphertextSize - (ciphertextSize % blockSize);
            }
        } else {
            ciphertextSize = preCiphertextSize;
        }
        return (ciphertextSize);
    }

    private static int removePadding(byte[] data, int offset, int len, int blockSize, ProtocolVersion protocol)
            throws BadPaddingException {
        // The last byte is the pad value; for example len 16 ending in 2 gives newLen 16 - 3 = 13.
        int endOfData = (offset + len) - 1;
        int padValue = data[endOfData] & 0xFF;
        int newLen = len - (1 + padValue);

        // Padding longer than the data
        //
        if (newLen < 0)
            throw new BadPaddingException(strings[5] + padValue);

        // From TLS 1.0 on every padding byte is checked; before that only
        // the padding length is bounded by the block size.
        //
        if (protocol.value >= ProtocolVersion.TLS10.value)
        {
            // Walks back from the byte before the pad-length byte; each of the padValue bytes
            // there must equal padValue.
            for (int i = 1; i <= padValue; i++) {
                int val = data[(endOfData - i)] & 0xFF;

                if (val != padValue)
                    throw new BadPaddingException(strings[4] + val);
            }
        } else {
            // Before TLS 1.0 the contents of the padding are not checked; only a pad value larger
            // than one block is rejected.
            if (padValue > blockSize)
                throw new BadPaddingException(strings[6] + padValue);
        }

        return (newLen);
    }

    private static int removeBufferPadding(ByteBuffer inb, int blockSize, ProtocolVersion protocol)
            throws BadPaddingException {
        int len = inb.remaining();
        int inOff = inb.position();
        int endOfData = (inOff + len) - 1;
        int padValue = inb.get(endOfData) & 0xFF;
        int newLen = len - (1 + padValue);

        // Padding longer than the data
        //
        if (newLen < 0)
            throw new BadPaddingException(strings[5] + padValue);

        // From TLS 1.0 on every padding byte is checked; before that only
        // the padding length is bounded by the block size.
        //
        if (protocol.value >= ProtocolVersion.TLS10.value) {
            // The pad-length byte is overwritten with 0 in the buffer once its value has been read
            // into padValue; the loop below does not read that byte.
            inb.put(endOfData, (byte) 0);

            for (int i = 1; i <= padValue; i++) {
                int val = inb.get(endOfData - i) & 0xFF;

                if (val != padValue)
                    throw new BadPaddingException(strings[4] + val);
            }
        } else {
            if (padValue > blockSize)
                throw new BadPaddingException(strings[6] + padValue);
        }

        // Position and limit both end up at the end of the plaintext, so decryptBuffer's caller
        // must know the start offset to read the data.
        inb.position(inOff + newLen);
        inb.limit(inOff + newLen);
        return (newLen);
    }

    byte[] doFinal(byte[] in) {
        try {
            // Any failure gives null, including a call on PASSTHROUGH, whose null cipher makes the
            // call throw.
            return (this.cipher.doFinal(in));
        } catch (Exception jcee) {

            // Any failure is reported as null
            //
            return (null);
        }
    }

    void finish() {
        // On PASSTHROUGH the missing cipher makes this throw, and the catch turns the call into a
        // no-op.
        try {
            // Complete the cipher operation; failures are ignored
            //
            this.cipher.doFinal();
        } catch (Exception ibse) {
        }
    }

    //
    // Add odd parity to a byte array of key material.
    //
    static void setOddParity(byte[] skey, int offset) {
        int parity;
        // Masks for bits 1 to 7; bit 0 is the parity bit and is set so that each byte has an odd
        // number of set bits.
        byte[] parity_vec = { 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80 };

        if (skey == null)
            return;

        // Works on exactly 8 bytes from offset, so the array needs offset+8 bytes or an index
        // exception is thrown; a null key is skipped.
        for (int i = 0; i < 8; i++) {

            parity = 0;

            for (int j = 0; j < parity_vec.length; j++)
                if ((skey[i + offset] & parity_vec[j]) == parity_vec[j])
                    parity++;

            // For example 0x03 has one counted bit, so its lsb is cleared and it becomes 0x02;
            // 0x00 has none, so it becomes 0x01.
            if ((parity & 1) == 1) // odd
                skey[i + offset] = (byte) (skey[i + offset] & 0xfe); // set lsb = 0
            else
                // even
                skey[i + offset] = (byte) (skey[i + offset] | 1); // set lsb = 1
        }
    }
    /**
     * Static fields are initialised in textual order and this array comes last, so no static
     * initialiser above it may read it; the ones above do not, and the methods only read it when
     * they are called.
     */
    private static String strings[] = { toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
            toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")) };

    // A single character is masked with a fixed key; other input is returned as is.
    private static char[] toChars(String s) {
        char[] temp = s.toCharArray();
        if (temp.length == 1)
            temp[0] = (char) (temp[0] ^ 0x6b);
        return temp;
    }

    // Each character is masked with a key chosen by its position modulo 5
    private static String toText(char[] s) {
        int i = 0;
        while (i < s.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 107;
                    break;
            }
            // XOR is its own inverse, so applying the same key pattern twice gives back the input;
            // the array is changed in place.
            s[i] = (char) (s[i] ^ key);
            i++;
        }
        // Interning means equal texts share one String instance.
        return (new String(s)).intern();
    }
}
