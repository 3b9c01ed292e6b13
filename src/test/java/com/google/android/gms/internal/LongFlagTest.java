/*
 * Checks that LongFlag passes its key, default and source to the lookup and returns the lookup's
 * answer, falling back to the default when the lookup throws RemoteException.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.*;

import android.os.RemoteException;
import org.junit.Test;

public class LongFlagTest {
    @Test
    public void readsProviderValueOrDefaultOnRemoteException() {
        LongFlag flag = new LongFlag(2, "k", 5L);
        // The lookup answers 7 only for key "k", default 5 and source 2, so any mix-up of the
        // arguments fails.
        assertEquals(7L, flag.getValue((key, def, source) -> key.equals("k") && def == 5L ? 7L + source - 2 : -1L));
        assertEquals(5L, flag.getValue((key, def, source) -> { throw new RemoteException(); }));
    }
}
