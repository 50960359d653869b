package com.ibm.jsse2;

import java.io.PrintStream;

// Tracing, turned on by the javax.net.debug system property: an option is on
// when the property's value holds it.
final class Debug {
    private static final String options = System.getProperty("javax.net.debug", "");

    private Debug() {
    }

    // Returns null while the option is off
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        return options.length() != 0 && options.indexOf(option) >= 0;
    }

    static void printBytes(PrintStream out, String label, byte[] bytes) {
        StringBuilder text = new StringBuilder(label);
        for (int i = 0; i < bytes.length; i++) {
            text.append(String.format(" %02X", bytes[i] & 0xFF));
        }
        out.println(text);
    }
}
