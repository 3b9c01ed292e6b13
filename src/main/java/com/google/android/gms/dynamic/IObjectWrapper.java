/*
 * Defines a binder interface named by a descriptor string, with a stub whose asInterface turns an
 * IBinder into an IObjectWrapper: the local object when one is registered, otherwise a Proxy.
 */
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.BaseStub;

public interface IObjectWrapper extends IInterface {

    public class Stub extends BaseStub implements IObjectWrapper {

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface on this object return it,
            // so asInterface skips the Proxy within one process.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static IObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return queryLocalInterface instanceof IObjectWrapper ? (IObjectWrapper) queryLocalInterface : new Proxy(iBinder);
        }
    }
}
