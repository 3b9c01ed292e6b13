/*
 * Hands a task to its queued ListenerCalls: addListener queues a call, and dispatch drains the
 * queue with one thread draining at a time.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Queue of listener calls: each call is taken off the queue under its own lock and run outside
 * it, so every call runs exactly once and in the order added, whoever dispatches.
 */
final class TaskDispatcher<TResult> {

    private final Object lock = new Object();
    private final Queue<ListenerCall<TResult>> queue = new ArrayDeque<>();
    private boolean dispatching;

    public final void addListener(ListenerCall<TResult> listenerCall) {
        synchronized (this.lock) {
            this.queue.add(listenerCall);
        }
    }

    public final void dispatch(Task<TResult> task) {
        synchronized (this.lock) {
            // The thread already dispatching also runs the calls added meanwhile.
            if (this.dispatching) {
                return;
            }
            this.dispatching = true;
        }
        while (true) {
            ListenerCall<TResult> listenerCall;
            synchronized (this.lock) {
                listenerCall = this.queue.poll();
                if (listenerCall == null) {
                    // dispatching is reset in the same locked block that found the queue empty. A
                    // call added after that poll therefore finds dispatching false and its own
                    // dispatch drains it, while a call added before the poll is taken here, so
                    // none is left behind.
                    this.dispatching = false;
                    return;
                }
            }
            // This runs outside the lock, so other threads can keep adding calls while a listener
            // call runs.
            listenerCall.onComplete(task);
        }
    }
}
