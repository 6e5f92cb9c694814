// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.persistence;

/** A value type for {@link PersistentDataContainer}; P is the stored type, C the one callers see. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complex;

    private PersistentDataType(Class<C> complex) { this.complex = complex; }

    public Class<C> getComplexType() { return complex; }
}
