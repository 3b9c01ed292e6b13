/*
 * Checks the Tasks helpers and TaskImpl with a direct executor, so listeners run inline and their
 * effects are visible right after each call. A task that is already complete, whether made by
 * forResult, forException or submit, must call a listener added later exactly once with its
 * outcome. A pending task must hold its listeners until completion and run them in order.
 * Listeners added after completion must run at once, and a second completion must be refused.
 */
package com.google.android.gms.tasks;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;

public class TasksTest {
    private final Executor direct = Runnable::run;
    private final List<Task<String>> calls = new ArrayList<>();

    @Test
    public void completedTasksDeliverOnceWithTheirOutcome() {
        Exception e = new Exception("x");
        Tasks.forResult("a").addOnCompleteListener(direct, calls::add);
        Tasks.<String>forException(e).addOnCompleteListener(direct, calls::add);
        Tasks.submit(direct, () -> "b").addOnCompleteListener(direct, calls::add);
        // A callable that throws must produce a failed task carrying that same exception, not a
        // wrapper.
        Tasks.<String>submit(direct, () -> { throw e; }).addOnCompleteListener(direct, calls::add);
        assertEquals(4, calls.size());
        assertTrue(calls.get(0).isSuccessful());
        assertSame(e, calls.get(1).getException());
        assertTrue(calls.get(2).isSuccessful());
        assertFalse(calls.get(3).isSuccessful());
        assertSame(e, calls.get(3).getException());
    }

    @Test
    public void listenersRunOnceInOrderAndCompletionIsFinal() {
        TaskImpl<String> task = new TaskImpl<>();
        List<String> order = new ArrayList<>();
        task.addOnCompleteListener(direct, t -> order.add("1"));
        task.addOnCompleteListener(direct, t -> order.add("2"));
        assertTrue(order.isEmpty());
        task.setResult(null);
        task.addOnCompleteListener(direct, t -> order.add("3"));
        assertEquals(List.of("1", "2", "3"), order);
        assertTrue(task.isSuccessful());
        assertFalse(task.trySetException(new Exception()));
        // The refused second setResult must leave the first completion untouched: no exception
        // recorded and no listener run again.
        assertThrows(IllegalStateException.class, () -> task.setResult("again"));
        assertNull(task.getException());
        assertEquals(3, order.size());
    }
}
