/*
 * Wraps a remote IBinder as an IObjectWrapper, using the descriptor string the Stub registers.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.BaseProxy;

public final class Proxy extends BaseProxy implements IObjectWrapper {

    Proxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
