/*
 * Argument checks: checkState throws IllegalStateException and checkNotNull throws
 * NullPointerException, each with String.valueOf of the message. checkNotNull returns its
 * argument, so it can be used inline.
 */
package com.google.android.gms.common.internal;

public final class Preconditions {

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
