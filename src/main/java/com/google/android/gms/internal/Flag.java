/*
 * Immutable description of one flag: a source number, a key and a default. Subclasses implement
 * getValue by asking a FlagProvider, whose lookup takes the same key, default and source.
 */
package com.google.android.gms.internal;

/**
 * A named flag with a default value, read from a FlagProvider for the given source.
 */
public abstract class Flag {

    private final int source;
    private final String key;
    private final Object defaultValue;

    protected Flag(int source, String key, Object defaultValue) {
        this.source = source;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final String getKey() {
        return this.key;
    }

    public final Object getDefaultValue() {
        return this.defaultValue;
    }

    public final int getSource() {
        return this.source;
    }

    public abstract Object getValue(FlagProvider provider);
}
