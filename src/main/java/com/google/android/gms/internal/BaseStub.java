/*
 * Binder that is also its own IInterface, so asBinder returns the stub itself.
 */
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Server side of a binder interface: the stub is its own binder.
 */
public class BaseStub extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        return this;
    }
}
