/*
 * Reads one protocol record at a time into a single buffer, with the 5-byte header at indices 0 to
 * 4 and the payload from index 5. The inherited pos and count mark the unread payload. readRecord
 * reads the header, then readStandardRecord reads the body; on the first record only, a header
 * with an unknown content type goes to readSslv2Record, which rebuilds an SSLv2 client hello as a
 * handshake record. After reading, callers can call decryptPayload and then verifyTrailer, which
 * shrink count to the plaintext. Payload bytes between flushedPos and pos go to the RecordSink
 * handler through flushOutput. advancePosition skips bytes and marks them as flushed without
 * delivering them.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class InputRecord extends ByteArrayInputStream implements RecordSource {
    private static String[] strings = new String[28];
    private RecordSink handler;
    /**
     * Index in buf up to which payload bytes have already gone to the handler; flushOutput
     * delivers only what lies between this and pos.
     */
    private int flushedPos;
    /**
     * Once set by readRecord, later records are never checked for an SSLv2 header.
     */
    boolean firstRecord;
    /**
     * Set by close, after which readRecord returns at once.
     */
    private boolean closed;
    private boolean enabled;
    private ProtocolVersion version;
    static final Debug debug;
    /**
     * Zero-length array, written to the peer when an SSL 2.0 hello is refused.
     */
    private static final byte[] EMPTY;

    static {
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        strings[18] = decodeString(decodeChars(""));
        strings[19] = decodeString(decodeChars(""));
        strings[20] = decodeString(decodeChars(""));
        strings[21] = decodeString(decodeChars(""));
        strings[22] = decodeString(decodeChars(""));
        strings[23] = decodeString(decodeChars(""));
        strings[24] = decodeString(decodeChars(""));
        strings[25] = decodeString(decodeChars(""));
        strings[26] = decodeString(decodeChars(""));
        strings[27] = decodeString(decodeChars(""));
        debug = Debug.getInstance(decodeString(decodeChars("")));
        EMPTY = new byte[0];
    }

    void setVersion(ProtocolVersion protocolVersion) {
        version = protocolVersion;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    InputRecord() {
        // The buffer starts at this fixed size and is replaced by a larger one whenever a record
        // needs more room.
        super(new byte[16665]);
        setVersion(ProtocolVersion.DEFAULT);
        // pos and count of 5 mean an empty payload right after the header slot.
        pos = 5;
        count = 5;
        flushedPos = count;
    }

    void clearFirstRecord() {
        firstRecord = false;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean value) {
        enabled = value;
    }

    byte getContentType() {
        return buf[0];
    }

    void setHandler(RecordSink recordSink) {
        handler = recordSink;
    }

    RecordSink getHandler() {
        return handler;
    }

    boolean verifyTrailer(HashInstance hashInstance) {
        // A MAC length of 0 means there is no trailer, so the record passes without any check.
        int length = hashInstance.macLength();
        if (length == 0) {
            return true;
        }
        int macStart = count - length;
        // The record is too short to hold the MAC after the header, so it fails.
        if (macStart < 5) {
            return false;
        }
        // The MAC covers the content type and the payload bytes between the header and the
        // trailer.
        byte[] mac = hashInstance.compute(getContentType(), buf, 5, macStart - 5);
        if (length != mac.length) {
            throw new RuntimeException(strings[0]);
        }
        // Every byte difference is ORed together, so the loop runs all the bytes instead of
        // stopping at the first mismatch.
        int diff = 0;
        for (int i = 0; i < length; ++i) {
            diff |= buf[macStart + i] ^ mac[i];
        }
        if (diff != 0) {
            return false;
        }
        // On success the trailer is dropped, so readers no longer see the MAC bytes.
        count -= length;
        return true;
    }

    void decryptPayload(CipherImpl cipherImpl) throws BadPaddingException {
        int length = count - 5;
        int decrypted = cipherImpl.decryptInPlace(buf, 5, length);
        // The cipher may return fewer bytes than it got, such as when it strips padding, so count
        // is rebuilt from what it returns.
        count = 5 + decrypted;
    }

    void advancePosition(int n) {
        if (n > 0) {
            pos += n;
            // Skipped bytes count as flushed, so a later flushOutput does not deliver them.
            flushedPos = pos;
        }
    }

    void flushOutput() {
        int n = pos - flushedPos;
        if (n > 0) {
            this.deliverData(buf, flushedPos, n);
            flushedPos = pos;
        }
    }

    private void deliverData(byte[] data, int offset, int length) {
        if (debug != null && Debug.isOn(strings[15])) {
            try {
                HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                System.out.println(strings[14] + length);
                ByteArrayOutputStream dump = new ByteArrayOutputStream();
                hexDumpEncoder.encodeBuffer(new ByteArrayInputStream(data, offset, length), dump);
                System.out.println(dump.toString(strings[3]));
            }
            catch (IOException iOException) {
                // debug output only
            }
        }
        handler.update(data, offset, length);
    }

    /**
     * Joins the unread bytes of another record to this one's unread bytes. For example, if this
     * record has pos 8 and count 12, its 4 unread bytes move to indices 5 to 8, making count 9. If
     * the other record then holds 10 unread bytes, count becomes 19.
     */
    void appendBuffer(InputRecord inputRecord) throws IOException {
        // Delivers pending bytes before compaction moves them away from flushedPos.
        this.flushOutput();
        if (pos > 5) {
            int remaining = count - pos;
            if (remaining != 0) {
                System.arraycopy(buf, pos, buf, 5, remaining);
            }
            pos = 5;
            flushedPos = pos;
            count = 5 + remaining;
        }
        // available() on the other record is its count minus pos, which is exactly the number of
        // bytes copied.
        int total = count + inputRecord.available();
        if (buf.length < total) {
            byte[] grown = new byte[total];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
        System.arraycopy(inputRecord.buf, inputRecord.pos, buf, count, total - count);
        count = total;
        // The other record's already-flushed bytes past its pos are added to flushedPos, so they
        // are not delivered twice.
        int flushed = inputRecord.flushedPos - inputRecord.pos;
        if (pos == 5) {
            flushedPos += flushed;
            // Marks the other record as fully consumed.
            inputRecord.pos = inputRecord.count;
            return;
        }
        // Reached only when pos is not 5, for example after close has set it to 0.
        throw new SSLProtocolException(strings[1]);
    }

    @Override
    public void close() {
        enabled = false;
        closed = true;
        mark = 0;
        pos = 0;
        count = 0;
    }

    /**
     * Loops until length bytes arrive. A negative result from the stream is returned unchanged,
     * even after some bytes have been read, so callers can tell -1 and -2 apart from a short
     * count.
     */
    private static int readInto(InputStream inputStream, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = inputStream.read(buffer, offset + total, length - total);
            if (read >= 0) {
                if (debug != null && Debug.isOn(strings[4])) {
                    try {
                        HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset + total, read);
                        System.out.println(strings[2] + byteBuffer.remaining());
                        ByteArrayOutputStream dump = new ByteArrayOutputStream();
                        hexDumpEncoder.encodeBuffer(byteBuffer, dump);
                        System.out.println(dump.toString(strings[3]));
                    }
                    catch (IOException iOException) {
                        // debug output only
                    }
                }
                total += read;
                continue;
            }
            return read;
        }
        return total;
    }

    void readRecord(InputStream inputStream, OutputStream outputStream) throws IOException {
        int read;
        if (closed) {
            return;
        }
        read = InputRecord.readInto(inputStream, buf, 0, 5);
        if (read == -1) {
            throw new EOFException(strings[6]);
        }
        if (read == -2) {
            throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
        }
        if (read != 5) {
            throw new SSLProtocolException(strings[13] + read);
        }
        pos = 5;
        flushedPos = pos;
        if (!firstRecord) {
            firstRecord = true;
            // Content types 20 to 23 mean a normal header. Any other first byte on the first
            // record is treated as an SSLv2 header.
            if (buf[0] >= 20 && buf[0] <= 23) {
                this.readStandardRecord(inputStream, outputStream);
            } else {
                this.readSslv2Record(inputStream, outputStream);
            }
        } else {
            this.readStandardRecord(inputStream, outputStream);
        }
    }

    private void readStandardRecord(InputStream inputStream, OutputStream outputStream) throws IOException {
        int dataLength;
        ProtocolVersion protocolVersion = ProtocolVersion.valueOf(buf[1], buf[2]);
        // Rejects versions below MIN and any major number above MAX's major.
        if (protocolVersion.value < ProtocolVersion.MIN.value || protocolVersion.major > ProtocolVersion.MAX.major) {
            throw new SSLException(strings[23] + protocolVersion);
        }
        // Big-endian length from header bytes 3 and 4. For example, 0x01 0x00 gives 256 payload
        // bytes, and count ends at 261.
        count = ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
        if (count < 0 || count > 32767) {
            throw new SSLProtocolException(strings[21] + count + strings[24] + buf.length);
        }
        if (count > buf.length - 5) {
            // Only the 5 header bytes are kept when the buffer grows.
            byte[] grown = new byte[count + 5];
            System.arraycopy(buf, 0, grown, 0, 5);
            buf = grown;
        }
        dataLength = InputRecord.readInto(inputStream, buf, 5, count);
        if (dataLength != count) {
            SSLException exception = new SSLException(strings[6]);
            // Only a short read gets an underflow cause; a negative result from readInto gets
            // none.
            if (dataLength < count) {
                exception = (SSLException)exception.initCause(new BufferUnderflowException());
            }
            throw exception;
        }
        // count now marks the end of the record in buf, counting from index 0.
        count += 5;
        if (debug != null && Debug.isOn(strings[9])) {
            if (count < 0 || count > 16660) {
                System.out.println(Thread.currentThread().getName() + strings[25] + strings[22] + count);
            }
            System.out.println(Thread.currentThread().getName() + strings[26] + protocolVersion + " " + InputRecord.contentTypeName(this.getContentType()) + strings[27] + this.available());
        }
    }

    private void readSslv2Record(InputStream inputStream, OutputStream outputStream) throws IOException {
        // A set high bit in the first byte marks a two-byte SSLv2 header. A message type of 1 in
        // byte 2 means a client hello, and bytes 3 and 4 hold its version.
        if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
            if (ProtocolVersion.valueOf(buf[3], buf[4]) == ProtocolVersion.SSL20) {
                try {
                    // The write is best effort; failures are ignored because the exception below
                    // is thrown anyway.
                    outputStream.write(EMPTY);
                    outputStream.flush();
                }
                catch (Exception exception) {
                    // the rejection is best effort
                }
                throw new SSLException(strings[10]);
            }
            // The header length covers the type and version bytes already in buf[2..4], so 3 is
            // taken off. For example, 0x80 0x2E gives 46 - 3 = 43 bytes still to read.
            int helloLength = ((buf[0] & 0x7F) << 8) + (buf[1] & 0xFF) - 3;
            // At least the three 2-byte length fields must be present.
            if (helloLength < 6) {
                throw new SSLProtocolException(strings[5]);
            }
            byte[] hello = new byte[helloLength];
            int dataLength = InputRecord.readInto(inputStream, hello, 0, helloLength);
            if (dataLength == -1) {
                throw new EOFException(strings[6]);
            }
            if (dataLength == -2) {
                throw (SSLException)new SSLException("").initCause(new BufferUnderflowException());
            }
            if (dataLength != helloLength) {
                throw new SSLProtocolException(strings[5]);
            }
            // The handler gets the original SSLv2 bytes, first the type and version and then the
            // rest, before buf is overwritten.
            this.deliverData(buf, 2, 3);
            this.deliverData(hello, 0, helloLength);
            this.buildV3Hello(hello);
            // The rebuilt record counts as already flushed, so its bytes never reach the handler.
            flushedPos = count;
            if (debug != null && Debug.isOn(strings[9])) {
                System.out.println(Thread.currentThread().getName() + strings[11] + InputRecord.contentTypeName(this.getContentType()) + strings[7] + this.available());
            }
            return;
        } else if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
            throw new SSLException(strings[12]);
        }
        for (int i = 0; i < EMPTY.length; ++i) {
            if (buf[i] == EMPTY[i]) {
                continue;
            }
            throw new SSLException(strings[8]);
        }
        throw new SSLException(strings[12]);
    }

    // Rewrites an SSLv2 client hello as a handshake record in buf.
    private void buildV3Hello(byte[] hello) throws SSLException {
        if (hello.length < 6) {
            throw new SSLProtocolException(strings[5]);
        }
        // Big-endian lengths of the cipher specs, the session id and the challenge. Those three
        // fields follow in that order from offset 6.
        int specsLength = ((hello[0] & 0xFF) << 8) + (hello[1] & 0xFF);
        int sessionIdLength = ((hello[2] & 0xFF) << 8) + (hello[3] & 0xFF);
        int challengeLength = ((hello[4] & 0xFF) << 8) + (hello[5] & 0xFF);
        int challengeStart = 6 + specsLength + sessionIdLength;
        if (challengeStart + challengeLength > hello.length) {
            throw new SSLProtocolException(strings[5]);
        }
        // 11 bytes are the record header, the handshake header and the client version. 32 is the
        // random, then 1 plus the session id, 2 plus up to two bytes per 3-byte spec, and 2 bytes
        // for the compression list.
        int required = 11 + 32 + 1 + sessionIdLength + 2 + (specsLength + 2) / 3 * 2 + 2;
        if (buf.length < required) {
            byte[] grown = new byte[required];
            System.arraycopy(buf, 0, grown, 0, 5);
            buf = grown;
        }
        buf[0] = 22;
        // The version is copied from header bytes 3 and 4 before those bytes are overwritten with
        // the record length below.
        buf[1] = buf[3];
        buf[2] = buf[4];
        buf[5] = 1;
        buf[9] = buf[1];
        buf[10] = buf[2];
        count = 11;
        // A short challenge is left-padded with zeros to 32 bytes; a long one keeps only its last
        // 32 bytes.
        if (challengeLength < 32) {
            for (int i = 0; i < 32 - challengeLength; ++i) {
                buf[count++] = 0;
            }
            System.arraycopy(hello, challengeStart, buf, count, challengeLength);
            count += challengeLength;
        } else {
            System.arraycopy(hello, challengeStart + (challengeLength - 32), buf, count, 32);
            count += 32;
        }
        int sessionIdStart = challengeStart - sessionIdLength;
        buf[count++] = (byte)sessionIdLength;
        System.arraycopy(hello, sessionIdStart, buf, count, sessionIdLength);
        count += sessionIdLength;
        int specsStart = sessionIdStart - specsLength;
        int written = count + 2;
        // Only 3-byte specs whose first byte is 0 become 2-byte suites. For example, specs 00 00
        // 2F, 07 00 C0 and 00 00 35 give suites 00 2F and 00 35, a length of 4.
        for (int i = 0; i < specsLength; i += 3) {
            if (hello[specsStart + i] != 0) continue;
            buf[written++] = hello[specsStart + i + 1];
            buf[written++] = hello[specsStart + i + 2];
        }
        int suitesLength = written - (count + 2);
        buf[count++] = (byte)(suitesLength >>> 8);
        buf[count++] = (byte)suitesLength;
        count += suitesLength;
        // One compression method, value 0.
        buf[count++] = 1;
        buf[count++] = 0;
        // The record length excludes the 5-byte header. The handshake length also excludes the
        // 4-byte handshake header, and its top byte is always 0.
        buf[3] = (byte)(count - 5 >>> 8);
        buf[4] = (byte)(count - 5);
        buf[6] = 0;
        buf[7] = (byte)(count - 5 - 4 >>> 8);
        buf[8] = (byte)(count - 5 - 4);
        pos = 5;
    }

    /**
     * Returns a fixed label for types 20 to 23, and a prefix plus the number for any other type.
     */
    static String contentTypeName(int n) {
        switch (n) {
            case 20: {
                return strings[18];
            }
            case 21: {
                return strings[16];
            }
            case 22: {
                return strings[19];
            }
            case 23: {
                return strings[17];
            }
        }
        return strings[20] + n;
    }

    /**
     * Measures the payload without the MAC. It returns true only when that length is above limit
     * and limit is below 16384. For example, 300 payload bytes against a limit of 256 give true,
     * but against a limit of 16384 give false.
     */
    boolean fitsWithin(int limit, HashInstance hashInstance) {
        int dataLength = count - 5 - hashInstance.macLength();
        if (dataLength > limit) {
            if (limit >= 16384) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Changes only a single-character input, XORing it with '.'. Empty or longer inputs come back
     * unchanged.
     */
    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        if (chars.length == 0) {
            return chars;
        }
        chars[0] = (char)(chars[0] ^ '.');
        return chars;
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
                    key = 32;
                    break;
                }
                case 1: {
                    key = 94;
                    break;
                }
                case 2: {
                    key = 8;
                    break;
                }
                case 3: {
                    key = 88;
                    break;
                }
                default: {
                    key = 46;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
