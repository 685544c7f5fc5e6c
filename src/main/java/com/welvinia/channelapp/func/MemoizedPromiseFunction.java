package com.welvinia.channelapp.func;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the future that a function returns for each argument while it is younger than the ttl.
 * A future that fails is dropped, so the next call runs the function again.
 */
public class MemoizedPromiseFunction<V, A> {
    private static class Entry<V> {
        final PromiseFuture<V> future;
        final long createdAt;

        Entry(PromiseFuture<V> future) {
            this.future = future;
            this.createdAt = SystemClock.elapsedRealtime();
        }
    }

    private final long ttlMillis;
    private final PromiseHandler<PromiseFuture<V>, A> function;
    private final Map<A, Entry<V>> cache = new HashMap<>();

    public MemoizedPromiseFunction(long ttlMillis, PromiseHandler<PromiseFuture<V>, A> function) {
        this.ttlMillis = ttlMillis;
        this.function = function;
    }

    public PromiseFuture<V> run(A argument) {
        Entry<V> entry;
        synchronized (cache) {
            entry = cache.get(argument);
            if (entry != null && SystemClock.elapsedRealtime() - entry.createdAt < ttlMillis) {
                return entry.future;
            }
            PromiseFuture<V> future;
            try {
                future = PromiseFuture.ensure(function.run(argument));
            } catch (Exception ex) {
                future = SimplePromiseFuture.reject(ex);
            }
            entry = new Entry<>(future);
            cache.put(argument, entry);
        }
        final Entry<V> created = entry;
        created.future.catchError(err -> {
            synchronized (cache) {
                if (cache.get(argument) == created) {
                    cache.remove(argument);
                }
            }
            return null;
        });
        return created.future;
    }

    /**
     * Replaces the cached future for the argument, which then counts as new.
     */
    public void supplant(A argument, PromiseFuture<V> future) {
        synchronized (cache) {
            cache.put(argument, new Entry<>(future));
        }
    }
}
