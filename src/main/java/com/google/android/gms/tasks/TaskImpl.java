/*
 * Holds the outcome of a task that completes once, with either a result or an exception, and hands
 * completion to a TaskDispatcher that runs the registered listeners. The state fields are read and
 * written under lock, but the dispatcher runs after the lock is released. A listener added after
 * completion is dispatched at once, so it still sees the outcome.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

final class TaskImpl<TResult> extends Task<TResult> {

    /**
     * Becomes true only once, in setResult, setException or trySetException.
     */
    private boolean done;
    private TResult result;
    private Exception exception;
    private final Object lock = new Object();
    private final TaskDispatcher<TResult> dispatcher = new TaskDispatcher<>();


    /**
     * Ensures that the operation is not done.
     */
    private final void checkNotComplete() {
        Preconditions.checkState(!this.done, "Task is already complete");
    }

    private final void dispatchIfComplete() {
        synchronized (this.lock) {
            if (!this.done) {
                return;
            }
        }
        // The lock is released first, so the dispatcher does not hold it while listeners run.
        this.dispatcher.dispatch(this);
    }

    @Override
    public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        // The listener is registered before the completion check, so a completion that happens in
        // between still dispatches it by one path or the other.
        this.dispatcher.addListener(new ListenerCall(executor, onCompleteListener));
        dispatchIfComplete();
        return this;
    }

    @Override
    public final boolean isSuccessful() {
        boolean successful = false;
        synchronized (this.lock) {
            if (this.done && this.exception == null) {
                successful = true;
            }
        }
        return successful;
    }

    @Override
    public final Exception getException() {
        Exception exception;
        synchronized (this.lock) {
            exception = this.exception;
        }
        return exception;
    }

    public final void setException(Exception e) {
        Preconditions.checkNotNull(e, "Exception must not be null");
        synchronized (this.lock) {
            // A second completion fails here rather than overwriting the outcome, whereas
            // trySetException returns false instead.
            checkNotComplete();
            this.done = true;
            this.exception = e;
        }
        this.dispatcher.dispatch(this);
    }

    public final boolean trySetException(Exception e) {
        Preconditions.checkNotNull(e, "Exception must not be null");
        synchronized (this.lock) {
            if (this.done) {
                return false;
            }
            this.done = true;
            this.exception = e;
        }
        this.dispatcher.dispatch(this);
        return true;
    }

    public final void setResult(TResult result) {
        synchronized (this.lock) {
            checkNotComplete();
            this.done = true;
            // A null result is accepted, so success is judged by done and a null exception, not by
            // the result.
            this.result = result;
        }
        this.dispatcher.dispatch(this);
    }
}
