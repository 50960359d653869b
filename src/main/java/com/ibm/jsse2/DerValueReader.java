package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads encoded values from a stream.
final class DerValueReader {
    private final DataInputStream in;

    DerValueReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    // The bytes behind a two-byte big-endian length
    byte[] readBytes16() throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return bytes;
    }
}
