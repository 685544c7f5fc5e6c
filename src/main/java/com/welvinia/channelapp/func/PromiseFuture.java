package com.welvinia.channelapp.func;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Futures can hold a value that will exist at "some future point" - They execute asynchronously and
 * a result (Fulfill) or an error (Reject) is returned after execution completes.
 * While the future objects returned from some functions already "do something" at creation time,
 * this interface does not assume any particular model of being the latter or the former unless
 * additional information is available.
 * @param <V> Type of value held in the future
 */
public interface PromiseFuture<V> extends Future<V> {
    /**
     * Chains callbacks to this promise. Once the promise is resolved, `onTransform` is called if
     * successful and a promise is returned with the return value of the function. If an error occured,
     * `onError` is called and a promise is returned with its return value. If either of the two functions
     * throw an exception, the exception will be returned as the reason for the promise.
     * @param onTransform Will be called if promise is resolved successfully. Input is the value of
     *                   the promise; return value is the output of the promise.
     * @param onError Will be called if the promise completes with an error. Input is the exception
     *                passed as the reason of the error; return value is the output of the promise.
     * @param <R> Type of value that `onTransform` will return.
     * @return A chained future which promises that value once the respective callback executes.
     */
    <R> PromiseFuture<R> then(
            PromiseHandler<R, V> onTransform,
            PromiseHandler<R, Exception> onError);

    /**
     * With no error handler, a failure passes on unchanged.
     */
    default <R> PromiseFuture<R> then(PromiseHandler<R, V> onTransform) {
        return then(onTransform, null);
    }

    default PromiseFuture<Void> thenVoid(PromiseInputOnlyHandler<V> onTransform) {
        return then(x -> {
            onTransform.run(x);
            return null;
        });
    }

    /**
     * The resolved value is ignored.
     */
    default <R> PromiseFuture<R> then(PromiseOutputOnlyHandler<R> onTransform) {
        return then(x -> onTransform.run());
    }

    default PromiseFuture<Void> thenVoid(PromiseNoIOHandler onTransform) {
        return then(x -> {
            onTransform.run();
            return null;
        });
    }

    /**
     * Successes pass through unchanged; only failures reach onError.
     */
    default PromiseFuture<V> catchError(PromiseHandler<V, Exception> onError) {
        return then(x -> x, onError);
    }

    /**
     * The handler returns a future, and the result follows it. A null future counts as resolved
     * with null.
     */
    default <R> PromiseFuture<R> thenAwait(
            PromiseHandler<PromiseFuture<R>, V> onTransform,
            PromiseHandler<PromiseFuture<R>, Exception> onError) {
        return unwrap(then(onTransform, onError));
    }

    default <R> PromiseFuture<R> thenAwait(PromiseHandler<PromiseFuture<R>, V> onTransform) {
        return thenAwait(onTransform, null);
    }

    default <R> PromiseFuture<R> thenAwait(PromiseOutputOnlyHandler<PromiseFuture<R>> onTransform) {
        return thenAwait(x -> onTransform.run());
    }

    @SafeVarargs
    static <R> PromiseFuture<List<R>> all(PromiseFuture<R>... futures) {
        ArrayList<R> results = new ArrayList<>();

        if(futures.length == 0) {
            return SimplePromiseFuture.resolve(results);
        }
        final int totalFutures = futures.length;
        return SimplePromiseFuture.exec((handler, onError) -> {
            results.ensureCapacity(totalFutures);

            class CountCell {
                public int value = 0;
            }
            final CountCell resolvedValuesCount = new CountCell();
            for(int i = 0; i < futures.length; ++i) {
                // Each slot gets a null placeholder so set(ind, x) works in any completion order.
                results.add(null);
                final int ind = i;
                futures[i].then(x -> {
                    // Once a failure is recorded (the count is set to -1 and the list is
                    // cleared), later successes are dropped.
                    synchronized (resolvedValuesCount) {
                        if(resolvedValuesCount.value != -1) {
                            results.set(ind, x);

                            // With 3 futures, the third success brings the count to 3 and resolves
                            // the list.
                            if(++resolvedValuesCount.value == totalFutures) {
                                handler.run(results);
                            }
                        }
                    }
                    return x;
                }, x -> {
                    // Reject the combined promise first
                    onError.run(x);
                    synchronized (resolvedValuesCount) {
                        // Mark chain as failed
                        resolvedValuesCount.value = -1;
                        // Release the collected results
                        results.clear();
                    }
                    return null;
                });
            }
        });
    }

    default PromiseFuture<V> catchErrorAwait(
            PromiseHandler<PromiseFuture<V>, Exception> onError) {
        return thenAwait(x -> SimplePromiseFuture.resolve(x), onError);
    }

    default PromiseFuture<V> tap(PromiseInputOnlyHandler<V> onTap) {
        if(onTap == null) {
            return this;
        }
        return then(x -> {
            onTap.run(x);
            return x;
        });
    }

    /**
     * Waits for onTap's future and then passes on the original value. If that future rejects, the
     * result rejects with it; a null future counts as resolved.
     */
    default <R> PromiseFuture<V> tapAwait(PromiseHandler<PromiseFuture<R>, V> onTap) {
        if(onTap == null) {
            return this;
        }
        return unwrap(then(x -> ensure(onTap.run(x)).then(tapResult -> x)));
    }

    /**
     * Runs on both outcomes and keeps the original one, unless onFinally throws; then that
     * exception becomes the rejection.
     */
    default <R> PromiseFuture<V> doFinally(PromiseNoIOHandler onFinally) {
        if(onFinally == null) {
            return this;
        }
        return unwrap(then(x -> {
            onFinally.run();
            return SimplePromiseFuture.resolve(x);
        }, x -> {
            onFinally.run();
            return SimplePromiseFuture.reject(x);
        }));
    }

    /**
     * Waits for onFinally's future on both paths. If it rejects, that reason replaces the original
     * value or error.
     */
    default <R> PromiseFuture<V> doFinallyAwait(PromiseOutputOnlyHandler<PromiseFuture<R>> onFinally) {
        if(onFinally == null) {
            return this;
        }
        return unwrap(then(x ->
                ensure(onFinally.run()).then(finallyResult -> x),
                x -> ensure(onFinally.run()).thenAwait(finallyResult -> SimplePromiseFuture.reject(x))));
    }

    interface Reflected<V> {
        boolean isFulfilled();

        boolean isRejected();

        V value();

        Exception reason();
    }

    /**
     * The result never rejects. Reading the side that did not happen throws IllegalStateException.
     */
    default PromiseFuture<Reflected<V>> reflect() {
        return then(x -> new Reflected<V>() {
            @Override
            public boolean isFulfilled() {
                return true;
            }

            @Override
            public boolean isRejected() {
                return false;
            }

            @Override
            public V value() {
                return x;
            }

            @Override
            public Exception reason() {
                throw new IllegalStateException("Reflected promise is not rejected");
            }
        }, x -> new Reflected<V>() {
            @Override
            public boolean isFulfilled() {
                return false;
            }

            @Override
            public boolean isRejected() {
                return true;
            }

            @Override
            public V value() {
                throw new IllegalStateException("Reflected promise is not fulfilled");
            }

            @Override
            public Exception reason() {
                return x;
            }
        });
    }

    /**
     * A null future counts as resolved with null.
     */
    static<V> PromiseFuture<V> ensure(PromiseFuture<V> future) {
        return future != null ? future : SimplePromiseFuture.resolve(null);
    }

    /**
     * Flattens a future of a future. Rejection of either the outer or the inner one rejects the
     * result.
     */
    static <V> PromiseFuture<V> unwrap(PromiseFuture<PromiseFuture<V>> future) {
        return SimplePromiseFuture.<V>exec((resolve, reject) ->
                ensure(future).then(x -> {
                    ensure(x).then(v -> {
                        resolve.run(v);
                        return (Void)null;
                    }, err -> {
                        reject.run(err);
                        return null;
                    });
                    return null;
                }, x -> {
                    reject.run(x);
                    return (Void)null;
                }));
    }

    /**
     * Runs {@code task} on an AsyncTask background thread. The returned future is fulfilled with the
     * task's result, or rejected with the exception it throws, once the AsyncTask posts its result
     * back to the UI thread.
     * @param task The work to run in the background.
     * @param <V> Same as typical PromiseFuture type annotations
     * @return A PromiseFuture returned as soon as the AsyncTask is started.
     */
    static <V> PromiseFuture<V> asyncTask(
            PromiseOutputOnlyHandler<V> task) {
        // The background result is wrapped in a future and adopted by this one on the UI thread.
        SimplePromiseFuture<V> innerPromiseFuture = new SimplePromiseFuture<>();

        // Exceptions are caught in the background so they become a rejection instead of escaping
        // the worker thread.
        AsyncTask<Void, Void, PromiseFuture<V>> asyncTask = new AsyncTask<Void, Void, PromiseFuture<V>>() {
            @Override
            protected PromiseFuture<V> doInBackground(Void... nothing) {
                try {
                    return SimplePromiseFuture.resolve(task.run());
                } catch (Exception ex) {
                    return SimplePromiseFuture.reject(ex);
                }
            }

            @Override
            protected void onPostExecute(PromiseFuture<V> promiseFuture) {
                // Let innerPromiseFuture follow the outcome of the background task.
                innerPromiseFuture.adopt(promiseFuture);
            }
        };

        // The result arrives through onPostExecute on the UI thread. A get() on this future from
        // the UI thread therefore never returns.
        asyncTask.execute();

        return innerPromiseFuture.getSecured();
    }

    static <V> PromiseFuture<V> adaptFuture(Future<V> future) {
        SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();
        // One new thread per call blocks on the source. Cancellation of the source arrives as a
        // rejection.
        new Thread(() -> {
            try {
                promise.set(future.get());
            } catch (Exception ex) {
                promise.fail(ex);
            }
        }).start();
        return promise.getSecured();
    }

}
