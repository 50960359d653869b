/*
 * The reader's handler is the only path into handshakeHash: handshake bodies (type 22) are read
 * and flushed so they reach it, and other bodies are skipped past. The digest is taken once, after
 * the stream is empty.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

// Reads the TLS records of a file, hashes the bodies of the handshake records
// and prints each record's content type, version and length, then the hash.
class Example {

    public static void main(String[] args) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(args[0]));
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        final MessageDigest handshakeHash = MultiDigest.create("SHA-256", 2);
        InputRecord record = new InputRecord();
        record.setHandler(new RecordSink() {
            public void update(byte[] bytes, int offset, int length) {
                handshakeHash.update(bytes, offset, length);
            }
        });
        while (in.available() > 0) {
            // This is the number of bytes consumed so far, which is where this record's header
            // starts. The version bytes sit at start + 1 and start + 2, for example 3 and 1 for
            // TLSv1.
            int start = data.length - in.available();
            record.readRecord(in, System.out);
            int length = record.available();
            if (record.getContentType() == 22) {
                record.read(new byte[length], 0, length);
                record.flushOutput();
            } else {
                // Skipped bytes never reach the handler.
                record.advancePosition(length);
            }
            System.out.println(record.getContentType() + " "
                    + ProtocolVersion.valueOf(data[start + 1], data[start + 2]) + " " + length);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : handshakeHash.digest()) {
            // Masking gives 0..255, so a byte of -1 prints as ff.
            hex.append(String.format("%02x", b & 0xFF));
        }
        System.out.println(hex);
    }
}
