/*
 * A flag whose value is a Long read from a FlagProvider by key, default and source; if the
 * provider call throws RemoteException, the default is returned instead.
 */
package com.google.android.gms.internal;

import android.os.RemoteException;

public final class LongFlag extends Flag {
    public LongFlag(int source, String key, Long defaultValue) {
        super(source, key, defaultValue);
    }

    private final Long readLongValue(FlagProvider provider) {
        try {
            // The default is passed along so the provider can return it when it has no value for
            // the key.
            return provider.getLongFlagValue(getKey(), (Long) getDefaultValue(), getSource());
        }
        catch (RemoteException remoteException) {
            return (Long) getDefaultValue();
        }
    }

    @Override
    public final Object getValue(FlagProvider provider) {
        return readLongValue(provider);
    }
}
