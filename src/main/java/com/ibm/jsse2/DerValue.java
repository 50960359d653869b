package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

// The base of the encoded values: a tag, a length and the value's encoding.
abstract class DerValue {
    static final Debug debug = Debug.getInstance("ssl");

    protected abstract int getDerTag();

    protected abstract int getEncodedLength();

    protected abstract void encodeValue(DerOutput derOutput) throws IOException;

    protected abstract void encodeValue(DerOutputBuffer derOutputBuffer) throws IOException;

    abstract void print(PrintStream printStream) throws IOException;

    // The magnitude of the value, without a sign byte
    static byte[] toByteArray(BigInteger bigInteger) {
        byte[] bytes = bigInteger.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
