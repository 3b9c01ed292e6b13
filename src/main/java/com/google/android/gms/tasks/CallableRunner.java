/*
 * Runnable that runs a Callable and completes a TaskImpl from it, either with the result or with
 * the exception the call throws.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

/**
 * Completes the task with the callable's result, or with the exception it throws.
 */
final class CallableRunner<TResult> implements Runnable {

    private final TaskImpl<TResult> task;
    private final Callable<TResult> callable;

    CallableRunner(TaskImpl<TResult> task, Callable<TResult> callable) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public final void run() {
        TResult result;
        try {
            result = this.callable.call();
        }
        catch (Exception e) {
            this.task.setException(e);
            return;
        }
        // setResult sits outside the try, so an exception thrown by setResult itself is not turned
        // into setException.
        this.task.setResult(result);
    }
}
