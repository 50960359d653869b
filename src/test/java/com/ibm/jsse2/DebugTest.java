package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    static {
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void tracingPrintsTheRecordsRead() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new InputRecord().readRecord(new ByteArrayInputStream(new byte[] {22, 3, 1, 0, 1, 9}), null);
        } finally {
            System.setOut(saved);
        }
        assertNotNull(InputRecord.debug);
        assertTrue(printed.size() > 0);
    }
}
