package com.ibm.jsse2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Writes encoded values to a stream.
final class DerOutput {
    private final DataOutputStream out;

    DerOutput(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    // A two-byte big-endian length, then the bytes
    void writeBytes16(byte[] bytes) throws IOException {
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
