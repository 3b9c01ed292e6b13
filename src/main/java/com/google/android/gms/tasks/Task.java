/*
 * Result of asynchronous work: callers add completion listeners with an executor and read success
 * or the exception.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener);

    public abstract boolean isSuccessful();

    public abstract Exception getException();
}
