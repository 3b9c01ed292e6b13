/*
 * Looks up a long flag value by key, default and source, and may throw RemoteException.
 */
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface FlagProvider {

    Long getLongFlagValue(String key, Long defaultValue, int source) throws RemoteException;
}
