/*
 * Identifies a session value by its name and namespace, and takes equality and hashing from both.
 */
package com.ibm.jsse2;

// The key of a session value: its name within a namespace.
final class ValueKey {
    /**
     * A bare Object equals only itself, so two keys match on namespace only when they share this
     * instance.
     */
    private static final Object DEFAULT_NAMESPACE = new Object();
    private final Object namespace;
    private final String name;

    ValueKey(String name) {
        this.namespace = DEFAULT_NAMESPACE;
        this.name = name;
    }

    static Object getDefaultNamespace() {
        return DEFAULT_NAMESPACE;
    }

    Object getNamespace() {
        return namespace;
    }

    String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal keys hash alike.
        return namespace.hashCode() ^ name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ValueKey)) {
            return false;
        }
        ValueKey other = (ValueKey) obj;
        return namespace.equals(other.namespace) && name.equals(other.name);
    }
}
