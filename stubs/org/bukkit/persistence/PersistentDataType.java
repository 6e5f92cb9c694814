// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.persistence;

/** A value type for {@link PersistentDataContainer}; P is the stored type, C the one callers see. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class, String.class);

    private final Class<P> primitive;
    private final Class<C> complex;

    private PersistentDataType(Class<P> primitive, Class<C> complex) {
        this.primitive = primitive;
        this.complex = complex;
    }

    public Class<P> getPrimitiveType() { return primitive; }
    public Class<C> getComplexType() { return complex; }
}
