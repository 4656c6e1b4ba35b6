/*
 * Factory helpers that return an already completed SettableFuture, holding either a value or the
 * given error, so get never blocks.
 */
package com.taobao.drc.clusterclient.util;

import java.util.concurrent.Future;

public class Futures {

    public static <T> Future<T> success(T t) {
        SettableFuture<T> promise = new SettableFuture<T>();
        promise.success(t);
        return promise;
    }

    public static <T> Future<T> failure(Throwable throwable) {
        SettableFuture<T> promise = new SettableFuture<T>();
        promise.failure(throwable);
        return promise;
    }
}
