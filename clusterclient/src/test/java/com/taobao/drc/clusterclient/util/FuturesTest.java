/*
 * Checks SettableFuture and Futures.failure against the Future contract. A timed get times out
 * while nothing is set and later sees a value set from another thread. A future completes only
 * once, and failures reach get as the cause of an ExecutionException.
 */
package com.taobao.drc.clusterclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class FuturesTest {
    @Test
    public void getWaitsWithinItsTimeoutThenGetsTheValue() throws Exception {
        final SettableFuture<String> future = new SettableFuture<>();
        try {
            // Nothing has been set yet, so the 50 ms wait ends in TimeoutException.
            future.get(50, TimeUnit.MILLISECONDS);
            fail("no timeout");
        } catch (TimeoutException expected) {
        }
        // success on another thread wakes the waiting get, which allows up to 2 s.
        new Thread(() -> future.success("done")).start();
        assertEquals("done", future.get(2, TimeUnit.SECONDS));
        try {
            // A second completion, even a failure, throws IllegalStateException and keeps the
            // first value, as the final get shows.
            future.failure(new IOException("late"));
            fail("completed twice");
        } catch (IllegalStateException expected) {
        }
        assertEquals("done", future.get());
    }

    @Test
    public void failuresSurfaceAsExecutionException() throws Exception {
        // Futures.failure gives an already failed future whose get wraps the given cause.
        Future<Object> failed = Futures.failure(new IOException("down"));
        try {
            failed.get();
            fail("no failure");
        } catch (ExecutionException e) {
            assertEquals("down", e.getCause().getMessage());
        }

        SettableFuture<Object> future = new SettableFuture<>();
        try {
            // failure(null) throws NullPointerException but still completes the future, with an
            // IllegalArgumentException as its cause, as the checks below show.
            future.failure(null);
            fail("failure(null) accepted");
        } catch (NullPointerException expected) {
        }
        assertTrue(future.isDone());
        try {
            future.get(1, TimeUnit.SECONDS);
            fail("no failure");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
