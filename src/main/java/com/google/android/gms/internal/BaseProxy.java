/*
 * Holds the remote binder and its interface descriptor for a client-side proxy. asBinder hands
 * back the remote binder, so the proxy stands for that binder wherever an IInterface is taken.
 */
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Client side of a binder interface: wraps the remote binder under the interface's descriptor.
 */
public class BaseProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder iBinder, String descriptor) {
        this.remote = iBinder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    public String getInterfaceDescriptor() {
        return this.descriptor;
    }
}
