/*
 * Drives InputRecord over hand-built byte streams: helpers assemble TLS records, and a handler
 * collects every byte the record hands on once it is consumed. The tests cover reading and
 * skipping, version and length checks, and rewriting an SSLv2 ClientHello into a TLS handshake
 * record. They also cover merging the unread bytes of two records, MAC verification for TLS and
 * SSLv3, and the null cipher.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class InputRecordTest {
    private final ByteArrayOutputStream handled = new ByteArrayOutputStream();
    /**
     * Given to readRecord as its output stream; no test inspects it.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private InputRecord newRecord() {
        InputRecord record = new InputRecord();
        record.setHandler(new RecordSink() {
            public void update(byte[] data, int offset, int length) {
                handled.write(data, offset, length);
            }
        });
        return record;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Writes a header of type, major 3, minor and a two-byte length, then the parts joined, so
     * record(22, 1, {1, 2, 3, 4}) gives 22 3 1 0 4 1 2 3 4.
     */
    private static byte[] record(int type, int minor, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        ByteBuffer record = ByteBuffer.allocate(5 + body.size());
        record.put((byte) type).put((byte) 3).put((byte) minor).putShort((short) body.size()).put(body.toByteArray());
        return record.array();
    }

    private static InputStream stream(byte[]... records) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] record : records) {
            all.write(record, 0, record.length);
        }
        return new ByteArrayInputStream(all.toByteArray());
    }

    private static byte[] read(InputRecord record) {
        byte[] body = new byte[record.available()];
        record.read(body, 0, body.length);
        return body;
    }

    @Test
    void readsARecordAndHandsOnTheBytesConsumed() throws IOException {
        InputRecord record = newRecord();
        record.readRecord(stream(record(22, 1, bytes(1, 2, 3, 4))), sent);
        assertEquals(22, record.getContentType());
        assertEquals(4, record.available());
        // Reads 2 of the 4 body bytes, and the flush hands them to the handler.
        assertEquals(2, record.read(new byte[2], 0, 2));
        record.flushOutput();
        // The other 2 bytes are skipped, and the later flush shows that skipped bytes never reach
        // the handler.
        record.advancePosition(2);
        record.flushOutput();
        assertArrayEquals(bytes(1, 2), handled.toByteArray());
    }

    @Test
    void knownVersionsGiveTheirConstants() {
        assertSame(ProtocolVersion.SSL20, ProtocolVersion.valueOf((byte) 0, (byte) 2));
        assertSame(ProtocolVersion.MIN, ProtocolVersion.valueOf((byte) 3, (byte) 0));
        assertSame(ProtocolVersion.TLS10, ProtocolVersion.valueOf((byte) 3, (byte) 1));
        assertSame(ProtocolVersion.MAX, ProtocolVersion.valueOf((byte) 3, (byte) 2));
        ProtocolVersion unknown = ProtocolVersion.valueOf((byte) 3, (byte) 9);
        // Unknown pairs give a fresh object on each call.
        assertNotSame(unknown, ProtocolVersion.valueOf((byte) 3, (byte) 9));
        assertEquals(0x0309, unknown.value);
    }

    @Test
    void refusesBadVersionsLengthsAndShortStreams() {
        // In order: versions 2.0 and 4.1, a length of 0x8000, a header cut after 3 bytes, and a
        // length of 4 with only 2 body bytes. Each must throw IOException.
        byte[][] streams = {
            bytes(22, 2, 0, 0, 1, 0),
            bytes(22, 4, 1, 0, 1, 0),
            bytes(22, 3, 1, 0x80, 0),
            bytes(22, 3, 1),
            bytes(22, 3, 1, 0, 4, 1, 2),
        };
        for (byte[] bad : streams) {
            assertThrows(IOException.class, () -> newRecord().readRecord(new ByteArrayInputStream(bad), sent));
        }
    }

    @Test
    void rewritesAnSslv2ClientHelloAsAV3Record() throws IOException {
        // Three 3-byte SSLv2 cipher specs. The expected hello keeps 0x002F and 0x000A, whose first
        // byte is 0, and drops 01 00 80.
        byte[] specs = bytes(0, 0, 0x2F, 1, 0, 0x80, 0, 0, 0x0A);
        byte[] sessionId = bytes(7, 8);
        byte[] challenge = new byte[16];
        for (int i = 0; i < challenge.length; i++) {
            challenge[i] = (byte) (i + 1);
        }
        // Type and version take 3 bytes and the three lengths 6, then come the lists: 3 + 6 + 9 +
        // 2 + 16 = 36. The top bit of the two-byte header marks SSLv2.
        int length = 3 + 6 + specs.length + sessionId.length + challenge.length;
        byte[] v2 = ByteBuffer.allocate(2 + length).putShort((short) (0x8000 | length)).put(bytes(1, 3, 1))
                .putShort((short) specs.length).putShort((short) sessionId.length).putShort((short) challenge.length)
                .put(specs).put(sessionId).put(challenge).array();
        InputRecord record = newRecord();
        record.readRecord(new ByteArrayInputStream(v2), sent);

        // The 16-byte challenge is right-aligned in the 32-byte random, leaving the first 16 bytes
        // at 0.
        byte[] random = new byte[32];
        System.arraycopy(challenge, 0, random, 16, 16);
        // Version 3.1 (2), random (32), session ID with its length (3), suites with their length
        // (6) and one null compression method (2) make 45 bytes.
        byte[] hello = ByteBuffer.allocate(45).put(bytes(3, 1)).put(random).put((byte) 2).put(sessionId)
                .putShort((short) 4).put(bytes(0, 0x2F, 0, 0x0A)).put(bytes(1, 0)).array();
        // Handshake type 1 with a three-byte length of 45, inside a TLSv1 handshake record.
        byte[] expected = record(22, 1, bytes(1, 0, 0, hello.length), hello);
        // After reset, read is expected to return the whole rewritten record, header included.
        record.reset();
        assertArrayEquals(expected, read(record));
        // The handler got the SSLv2 message without its two-byte length header.
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), handled.toByteArray());
    }

    @Test
    void refusesSslv2OnlyHellosAndServerHellos() {
        // Both have length 9: one is message type 1 with version 0.2, the other message type 4.
        // Both must throw SSLException.
        byte[] pureV2 = bytes(0x80, 9, 1, 0, 2, 0, 0, 0, 0, 0, 0);
        byte[] serverHello = bytes(0x80, 9, 4, 0, 2, 0, 0, 0, 0, 0, 0);
        assertThrows(SSLException.class, () -> newRecord().readRecord(new ByteArrayInputStream(pureV2), sent));
        assertThrows(SSLException.class, () -> newRecord().readRecord(new ByteArrayInputStream(serverHello), sent));
    }

    @Test
    void appendBufferJoinsTheUnreadBytesOfTwoRecords() throws IOException {
        InputRecord first = newRecord();
        first.readRecord(stream(record(22, 1, bytes(1, 2, 3))), sent);
        first.read();
        InputRecord second = newRecord();
        second.readRecord(stream(record(22, 1, bytes(4, 5))), sent);
        first.appendBuffer(second);
        // appendBuffer hands on the one byte consumed from the first record, but not the moved
        // bytes 4 and 5.
        assertArrayEquals(bytes(1), handled.toByteArray());
        assertEquals(0, second.available());
        assertArrayEquals(bytes(2, 3, 4, 5), read(first));
    }

    /**
     * The TLS MAC input is an 8-byte sequence, type 23, version 3.1 and a two-byte length, then
     * the data, under HMAC-SHA1.
     */
    private static byte[] tlsMac(byte[] secret, long sequence, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        mac.update(ByteBuffer.allocate(13).putLong(sequence).put(bytes(23, 3, 1)).putShort((short) data.length).array());
        return mac.doFinal(data);
    }

    @Test
    void verifiesAndStripsTheTlsMacWithTheSequenceNumber() throws Exception {
        byte[] secret = new byte[20];
        Arrays.fill(secret, (byte) 0x0B);
        byte[] data = bytes(1, 2, 3);
        byte[] tampered = bytes(1, 2, 4);
        // The records use sequence numbers 0, 1 and 2, and the third body differs from what its
        // MAC covers.
        InputStream in = stream(record(23, 1, data, tlsMac(secret, 0, data)),
                record(23, 1, data, tlsMac(secret, 1, data)),
                record(23, 1, tampered, tlsMac(secret, 2, data)));
        HashInstance mac = CipherSuiteConstants.HASH_SHA1.createInstance(ProtocolVersion.TLS10, secret);
        InputRecord record = newRecord();
        record.readRecord(in, sent);
        // A good MAC is stripped, leaving only the data to read.
        assertTrue(record.verifyTrailer(mac));
        assertArrayEquals(data, read(record));
        record.readRecord(in, sent);
        // The second record's MAC uses sequence 1, so the mac instance is expected to count one
        // record per verify.
        assertTrue(record.verifyTrailer(mac));
        record.readRecord(in, sent);
        assertFalse(record.verifyTrailer(mac));
    }

    @Test
    void verifiesTheSslv3Mac() throws Exception {
        byte[] secret = new byte[16];
        Arrays.fill(secret, (byte) 0x0C);
        byte[] data = bytes(9, 8, 7);
        // The pads are 48 bytes because the MD5 MAC is 16 bytes, matching HashInstance.
        byte[] pad1 = new byte[48];
        byte[] pad2 = new byte[48];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secret);
        md5.update(pad1);
        // The SSLv3 header is sequence, type and length, without the version.
        md5.update(ByteBuffer.allocate(11).putLong(0).put((byte) 23).putShort((short) data.length).array());
        byte[] inner = md5.digest(data);
        md5.update(secret);
        md5.update(pad2);
        byte[] mac = md5.digest(inner);
        InputRecord record = newRecord();
        // Minor 0 makes this an SSLv3 record.
        record.readRecord(stream(record(23, 0, data, mac)), sent);
        assertTrue(record.verifyTrailer(CipherSuiteConstants.HASH_MD5.createInstance(ProtocolVersion.MIN, secret)));
        assertArrayEquals(data, read(record));
    }

    @Test
    void theNullCipherLeavesThePayloadAsItWas() throws Exception {
        // No key material and no IV; the result is expected to be the shared pass-through
        // instance.
        CipherImpl cipher = CipherSuiteConstants.CIPHER_NULL.createCipher(ProtocolVersion.TLS10, new byte[0], null, false);
        assertSame(CipherImpl.PASSTHROUGH, cipher);
        InputRecord record = newRecord();
        record.readRecord(stream(record(23, 1, bytes(5, 6, 7))), sent);
        record.decryptPayload(cipher);
        assertArrayEquals(bytes(5, 6, 7), read(record));
    }
}
