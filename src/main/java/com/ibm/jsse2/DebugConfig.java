package com.ibm.jsse2;

// Two switches read from system properties, off by default.
final class DebugConfig {

    private DebugConfig() {
    }

    static boolean isEnabled() {
        return Boolean.getBoolean("com.ibm.jsse2.debugConfig.enabled");
    }

    static boolean useNamedProvider() {
        return Boolean.getBoolean("com.ibm.jsse2.debugConfig.useNamedProvider");
    }
}
