/*
 * Checks the three cases of IObjectWrapper.Stub.asInterface. Null gives null, and a local stub
 * comes back as itself. Any other Binder is wrapped in a Proxy that returns that binder and
 * reports the stub's interface descriptor.
 */
package com.google.android.gms.dynamic;

import static org.junit.Assert.*;

import android.os.Binder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IObjectWrapperTest {
    @Test
    public void asInterfaceGivesNullLocalStubOrProxy() {
        assertNull(IObjectWrapper.Stub.asInterface(null));
        IObjectWrapper.Stub stub = new IObjectWrapper.Stub();
        assertSame(stub, IObjectWrapper.Stub.asInterface(stub));
        Binder remote = new Binder();
        Proxy proxy = (Proxy) IObjectWrapper.Stub.asInterface(remote);
        assertSame(remote, proxy.asBinder());
        assertEquals(stub.getInterfaceDescriptor(), proxy.getInterfaceDescriptor());
    }
}
