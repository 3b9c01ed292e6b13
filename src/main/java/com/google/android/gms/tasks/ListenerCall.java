/*
 * Pairs an OnCompleteListener with the Executor it must run on. onComplete posts the call to that
 * executor instead of calling the listener on the completing thread, so the listener runs wherever
 * and whenever the executor decides.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * One queued listener: hands the completed task to the listener on its executor.
 */
final class ListenerCall<TResult> {

    private final Executor executor;
    private final OnCompleteListener<TResult> listener;

    ListenerCall(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    final void onComplete(final Task<TResult> task) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                ListenerCall.this.listener.onComplete(task);
            }
        });
    }
}
