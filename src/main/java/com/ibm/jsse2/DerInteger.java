/*
 * Keeps an integer's unsigned magnitude as raw bytes for DER encoding. The bytes come from a
 * BigInteger through toByteArray or from a reader's readBytes16, or are null for an empty
 * instance. getEncodedLength and the two encodeValue overloads both deal in the value plus a
 * two-byte length prefix, so they must stay in step. toBigInteger turns the bytes back into a
 * non-negative number. print writes a label line and, when the matching debug option is on, a dump
 * of the bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

final class DerInteger extends DerValue {
    /**
     * Null means no value; getEncodedLength then reports 0.
     */
    private byte[] value;
    private static String[] strings = new String[3];

    static {
        strings[0] = DerInteger.decodeString("".toCharArray());
        strings[1] = DerInteger.decodeString("".toCharArray());
        strings[2] = DerInteger.decodeString("".toCharArray());
    }

    @Override
    protected int getDerTag() {
        return 16;
    }

    public BigInteger toBigInteger() {
        // Signum 1 reads the bytes as an unsigned magnitude, so {0xFF} gives 255 rather than -1.
        return new BigInteger(1, value);
    }

    DerInteger(BigInteger bigInteger) {
        value = toByteArray(bigInteger);
    }

    DerInteger() {
        value = null;
    }

    DerInteger(DerValueReader derValueReader) throws IOException {
        value = derValueReader.readBytes16();
    }

    @Override
    protected int getEncodedLength() {
        if (value == null) {
            return 0;
        }
        // Adds 2 for the 16-bit length prefix that writeBytes16 puts before the bytes; a 3-byte
        // value encodes to 5 bytes.
        return value.length + 2;
    }

    @Override
    protected void encodeValue(DerOutput derOutput) throws IOException {
        derOutput.writeBytes16(value);
    }

    @Override
    protected void encodeValue(DerOutputBuffer derOutputBuffer) throws IOException {
        derOutputBuffer.writeBytes16(value);
    }

    @Override
    void print(PrintStream printStream) throws IOException {
        printStream.println(strings[2]);
        // The dump is skipped when no debug instance exists, even if the option would be on.
        if (debug != null && Debug.isOn(strings[1])) {
            Debug.printBytes(printStream, strings[0], value);
        }
    }

    /**
     * XORs each character in place with a key that cycles by index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 56;
                    break;
                }
                case 1: {
                    key = 22;
                    break;
                }
                case 2: {
                    key = 50;
                    break;
                }
                case 3: {
                    key = 79;
                    break;
                }
                default: {
                    key = 36;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
