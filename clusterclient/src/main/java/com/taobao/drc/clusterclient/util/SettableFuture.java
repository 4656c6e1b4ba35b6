/*
 * A one-shot Future completed by hand. success or failure stores a value or an error once, under a
 * lock, and wakes every thread blocked in get through the finished condition. A second completion
 * attempt throws IllegalStateException. Cancellation is not supported, so cancel returns false and
 * leaves the future unchanged.
 */
package com.taobao.drc.clusterclient.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SettableFuture<V> implements Future<V> {
    private final Lock lock = new ReentrantLock();
    private final Condition finished = lock.newCondition();

    /**
     * Guarded by lock; done becomes true once and never reverts, and a non-null throwable marks a
     * failed future.
     */
    private V value;
    private Throwable throwable;
    private boolean done = false;

    public void success(V value) {
        lock.lock();
        try {
            if (isDone()) {
                throw new IllegalStateException("The future has already been fulfilled");
            }
            this.value = value;
            done = true;
            finished.signalAll();
        } finally {
            lock.unlock();
        }
    }


    public void failure(Throwable throwable) {
        lock.lock();
        try {
            if (isDone()) {
                throw new IllegalStateException("The future has already been fulfilled");
            }
            // A null cause is replaced with an IllegalArgumentException so that get still reports
            // a failure; the future completes first, and the NullPointerException below is thrown
            // only after the lock is released.
            if (throwable != null) {
                this.throwable = throwable;
            } else {
                this.throwable = new IllegalArgumentException("Future was fulfilled with a null failure");
            }
            done = true;
            finished.signalAll();
        } finally {
            lock.unlock();
        }
        if (throwable == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        lock.lock();
        try {
            return done;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        lock.lock();
        try {
            while (!done) {
                finished.await();
            }
            // A stored error is wrapped in ExecutionException, as the Future contract requires.
            if (throwable != null) {
                throw new ExecutionException(throwable);
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Fixes a nanoTime deadline, and remainingNs is recomputed after each wakeup, so early
        // wakeups wait only for the time that is left.
        long remainingNs = TimeUnit.NANOSECONDS.convert(timeout, unit);
        long dueNs = System.nanoTime() + remainingNs;

        lock.lock();
        try {
            while (!done) {
                // The test is for strictly negative time, so a zero timeout still makes one
                // zero-length wait; the recomputed remainder is then below zero, and the next pass
                // throws unless the future completed meanwhile.
                if (remainingNs < 0) {
                    throw new TimeoutException();
                }
                finished.await(remainingNs, TimeUnit.NANOSECONDS);
                remainingNs = dueNs - System.nanoTime();
            }

            if (throwable != null) {
                throw new ExecutionException(throwable);
            } else {
                return value;
            }
        } finally {
            lock.unlock();
        }
    }
}
