/*
 * Checks that DerInteger writes the same bytes to a stream and to a buffer, a two-byte length
 * followed by the unsigned magnitude, and reads them back.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class DerIntegerTest {

    @Test
    void writesTheLengthAndMagnitudeAndReadsThemBack() throws Exception {
        BigInteger value = new BigInteger("80ff", 16);
        DerInteger integer = new DerInteger(value);
        // In BigInteger's form 0x80ff needs a sign byte, which is dropped, giving length 2
        // followed by 80 FF.
        byte[] expected = {0, 2, (byte) 0x80, (byte) 0xff};
        assertEquals(expected.length, integer.getEncodedLength());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        integer.encodeValue(new DerOutput(out));
        assertArrayEquals(expected, out.toByteArray());
        // The buffer is sized exactly, so a longer encoding would overflow it.
        ByteBuffer buffer = ByteBuffer.allocate(expected.length);
        integer.encodeValue(new DerOutputBuffer(buffer));
        assertArrayEquals(expected, buffer.array());

        DerInteger read = new DerInteger(new DerValueReader(new ByteArrayInputStream(expected)));
        assertEquals(value, read.toBigInteger());
    }
}
