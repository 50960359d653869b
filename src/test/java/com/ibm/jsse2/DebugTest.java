/*
 * Checks that, with the ssl option on, both reading a record and printing an integer write trace
 * output.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class DebugTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // This must run before Debug is loaded, because Debug reads the property once into a
        // static field.
        System.setProperty("javax.net.debug", "ssl");
    }

    @Test
    void tracingPrintsTheRecordsRead() throws Exception {
        PrintStream saved = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            // A TLSv1 handshake record of length 1 with body 9, read with no output stream.
            new InputRecord().readRecord(new ByteArrayInputStream(new byte[] {22, 3, 1, 0, 1, 9}), null);
        } finally {
            System.setOut(saved);
        }
        assertNotNull(InputRecord.debug);
        assertTrue(printed.size() > 0);
    }

    @Test
    void tracingPrintsTheBytesOfAnInteger() throws Exception {
        new DerInteger(new BigInteger("80ff", 16)).print(new PrintStream(printed, true));
        // BigInteger gives 00 80 FF; the sign byte is stripped, leaving 80 FF.
        assertTrue(printed.toString().contains("80 FF"));
    }
}
