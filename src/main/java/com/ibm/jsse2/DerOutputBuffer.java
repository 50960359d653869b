package com.ibm.jsse2;

import java.nio.ByteBuffer;

// Writes encoded values to a buffer.
final class DerOutputBuffer {
    private final ByteBuffer buffer;

    DerOutputBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    // A two-byte big-endian length, then the bytes
    void writeBytes16(byte[] bytes) {
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }
}
