/*
 * Holds the known record versions as shared constants and maps the two version bytes of a record
 * header to one of them, or to a fresh instance.
 */
package com.ibm.jsse2;

// A record layer protocol version; value is major << 8 | minor.
final class ProtocolVersion {
    static final ProtocolVersion NULL_VERSION = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20 = new ProtocolVersion(0x0002, "SSLv2");
    static final ProtocolVersion MIN = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion MAX = TLS11;
    static final ProtocolVersion DEFAULT = TLS10;

    final String name;
    final int major;
    final int value;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        // This is an arithmetic shift: 0x0301 gives 3, and NULL_VERSION's -1 gives -1.
        this.major = value >> 8;
        this.name = name;
    }

    // The constant for a known pair, a new instance otherwise
    static ProtocolVersion valueOf(byte major, byte minor) {
        // Both bytes are masked to unsigned, so major 3 and minor 1 give 0x0301.
        int value = (major & 0xFF) << 8 | minor & 0xFF;
        switch (value) {
            case 0x0002:
                return SSL20;
            case 0x0300:
                return MIN;
            case 0x0301:
                return TLS10;
            case 0x0302:
                return TLS11;
        }
        // For example, 3 and 9 give value 0x0309 named "3.9", as a new object on each call.
        return new ProtocolVersion(value, (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public String toString() {
        return name;
    }
}
