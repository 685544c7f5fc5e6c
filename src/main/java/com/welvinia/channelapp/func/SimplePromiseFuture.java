/*
 * Implements PromiseFuture as a promise whose outcome set, fail or adopt decides once. Actions
 * registered by then() run through a per-thread trampoline queue instead of nested calls. A
 * monitor guards the outcome and callback lists, and the volatile done flag lets isDone and the
 * fast paths read without locking. Creators keep the object and hand out getSecured(), while each
 * then() makes a new promise that the handler's result or exception settles.
 */
package com.welvinia.channelapp.func;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SimplePromiseFuture<V> implements PromiseFuture<V> {

    /**
     * Runs queued jobs in a loop, so a job that enqueues more work, such as a callback settling
     * the next promise in a chain, adds to the queue rather than growing the stack.
     */
    private static class Trampoline {
        private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        private boolean isRunning = false;

        public void enqueue(Runnable runnable) {
            synchronized (queue) {
                queue.addLast(runnable);

                if(isRunning) {
                    // Let whoever started the trampoline keep going.
                    return;
                }

                isRunning = true;
            }

            run();
        }

        /**
         * Jobs run outside the lock so they can enqueue more; isRunning is cleared only when the
         * queue is seen empty under the lock.
         */
        private void run() {
            while(true) {
                Runnable nextJob;
                synchronized (queue) {
                    if(queue.isEmpty()) {
                        isRunning = false;
                        return;
                    }

                    nextJob = queue.removeFirst();
                }

                nextJob.run();
            }
        }
    }

    /**
     * One trampoline per thread, so callbacks run on the thread that settles the promise, or on
     * the one calling then() on an already settled promise.
     */
    private final static ThreadLocal<Trampoline> threadTrampoline = new ThreadLocal<Trampoline>() {
        @Override
        protected Trampoline initialValue() {
            return new Trampoline();
        }
    };

    private final Object monitor = new Object();
    /**
     * Written only after value or error, so a reader that sees done true through this volatile
     * read also sees the outcome.
     */
    private volatile boolean done;
    /**
     * Set once the outcome is committed by set, fail or adopt; it can be true before done while
     * this future is adopting another.
     */
    private boolean isFateSealed;
    private V value;
    private Exception error;
    private final ArrayList<Action<V>> successCallbacks = new ArrayList<>();
    private final ArrayList<Action<Exception>> errorCallbacks = new ArrayList<>();
    /**
     * Exposes only the PromiseFuture methods, so holders of the view cannot call set, fail or
     * adopt; every call forwards to this object.
     */
    private final PromiseFuture<V> secured;
    {
        secured = new PromiseFuture<V>() {

            @Override
            public boolean cancel(boolean mayInterrupt) {
                return SimplePromiseFuture.this.cancel(mayInterrupt);
            }

            @Override
            public boolean isCancelled() {
                return SimplePromiseFuture.this.isCancelled();
            }

            @Override
            public boolean isDone() {
                return SimplePromiseFuture.this.isDone();
            }

            @Override
            public V get() throws ExecutionException, InterruptedException {
                return SimplePromiseFuture.this.get();
            }

            @Override
            public V get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
                return SimplePromiseFuture.this.get(timeout, unit);
            }

            @Override
            public <R> PromiseFuture<R> then(PromiseHandler<R, V> onTransform, PromiseHandler<R, Exception> onError) {
                return SimplePromiseFuture.this.then(onTransform, onError);
            }
        };
    }

    // Resolve factories.

    public static <V> PromiseFuture<V> resolve(V value) {
        SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();
        promise.set(value);
        return promise.getSecured();
    }

    public static <V> PromiseFuture<V> reject(Exception err) {
        SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();
        promise.fail(err);
        return promise.getSecured();
    }

    // Helper for chained executions.

    public interface PromiseExecutor<V> {
        void run(Action<V> resolve, Action<Exception> reject);
    }
    public static <V> PromiseFuture<V> exec(PromiseExecutor<V> executor) {
        SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();
        try {
            // setSafe and failSafe let only the first settlement win and ignore later calls, so an
            // executor may call resolve and reject without throwing.
            executor.run(promise::setSafe, promise::failSafe);
        } catch (Exception ex) {
            // An executor that throws before settling rejects the promise; after settling, the
            // exception is ignored.
            promise.failSafe(ex);
        }
        return promise.getSecured();
    }

    // Interface implementations.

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
        return done;
    }

    private V getImpl() throws ExecutionException {
        if (error != null) {
            throw new ExecutionException("Future is failed", error);
        }
        return value;
    }

    @Override
    public V get() throws ExecutionException, InterruptedException {
        if (!done) {
            synchronized (monitor) {
                // Waits again after a spurious wakeup.
                while (!done) {
                    monitor.wait();
                }
            }
        }
        return getImpl();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        if (!done) {
            synchronized (monitor) {
                // Waits in nanoseconds, so a timeout below 1 ms is not a wait without limit.
                long remaining = unit.toNanos(timeout);
                long deadline = System.nanoTime() + remaining;
                while (!done) {
                    // A timeout of zero or less throws at once when the future is not done; after
                    // each wake the remaining time is recomputed from the fixed deadline.
                    if (remaining <= 0) {
                        throw new TimeoutException("Timed out waiting for future");
                    }
                    TimeUnit.NANOSECONDS.timedWait(monitor, remaining);
                    remaining = deadline - System.nanoTime();
                }
            }
        }
        return getImpl();
    }

    // The core implementation.

    private void throwIfFateSealed(boolean canWrite) throws IllegalStateException {
        // Callers pass whether their write succeeded, so a false result from setSafe, failSafe or
        // the seal check in adopt becomes an exception.
        if(!canWrite) {
            throw new IllegalStateException("This future is already committed");
        }
    }

    /**
     * Callers hold monitor, which notifyAll requires; checking done rather than isFateSealed lets
     * an adopting future, already sealed, still record the adopted outcome.
     */
    private void finalFulfill(V val) {
        if(!done) {
            value = val;
            done = true;
            isFateSealed = true;
            drainAllCallbacks();
            monitor.notifyAll();
        }
    }

    private void finalReject(Exception err) {
        if(!done) {
            error = err;
            done = true;
            isFateSealed = true;
            drainAllCallbacks();
            monitor.notifyAll();
        }
    }

    private boolean failSafe(Exception err) {
        synchronized (monitor) {
            if(isFateSealed) {
                return false;
            }
            finalReject(err);
        }
        return true;
    }


    public void fail(Exception error) throws IllegalStateException {
        throwIfFateSealed(failSafe(error));
    }

    private boolean setSafe(V val) {
        synchronized (monitor) {
            if(isFateSealed) {
                return false;
            }
            finalFulfill(val);
        }

        return true;
    }

    public void set(V value) {
        // Completing an already committed future throws to the caller instead of being ignored.
        throwIfFateSealed(setSafe(value));
    }

    /**
     * Runs under monitor from the final settle methods; only the list for the actual outcome runs,
     * and both are cleared so unused actions are released.
     */
    private void drainAllCallbacks() {
        if(error != null) {
            for (Action<Exception> cb : errorCallbacks) {
                applyCallback(null, cb);
            }
        } else {
            for(Action<V> cb : successCallbacks) {
                applyCallback(cb, null);
            }
        }

        errorCallbacks.clear();
        successCallbacks.clear();
    }

    // Holds the promise that should be returned to users. Any component that has to fulfill the
    // promise should instead hold the normal object and pass along the secured variant.
    public PromiseFuture<V> getSecured() {
        return secured;
    }

    /**
     * Reached only once done is true, so value and error are final; an action runs now, or later
     * in the trampoline loop already running on this thread.
     */
    private void applyCallback(Action<V> onTransform, Action<Exception> onError) {
        try {
            if(error != null) {
                if (onError != null) {
                    threadTrampoline.get().enqueue(() -> onError.run(error));
                }
            } else {
                if(onTransform != null) {
                    threadTrampoline.get().enqueue(() -> onTransform.run(value));
                }
            }
        } catch (Exception ex) {
            // Right now, swallow the exception but log it.
            Log.e("Future",
                    "Exception while processing future callback: "
                    + ex.toString());
        }
    }

    // Seals this future right away; its outcome then follows the adopted future.
    public void adopt(PromiseFuture<V> promise) {
        // Sealing under the lock before subscribing means a concurrent set or fail either wins
        // first and makes this throw, or fails after it.
        synchronized (monitor) {
            throwIfFateSealed(!isFateSealed);
            isFateSealed = true;

        }
        // The outcome is recorded through the final settle methods, which check only done and so
        // pass the seal adopt has just set.
        promise.then(value -> {
            synchronized (monitor) {
                finalFulfill(value);
            }
            return null;
        }, err -> {
            synchronized (monitor) {
                finalReject(err);
            }
            return null;
        });
    }

    /**
     * Called on the chained promise: the handler maps a parent's value or exception to this
     * promise's value.
     */
    private<TIn> Action<TIn> callbackResolver(PromiseHandler<V, TIn> callback) {
        return val -> {
            // The callback's result fulfills this future; an exception it throws rejects it.
            try {
                set(callback.run(val));
            } catch(Exception err) {
                fail(err);
            }
        };
    }

    @Override
    public <R> PromiseFuture<R> then(
            PromiseHandler<R, V> onTransform,
            PromiseHandler<R, Exception> onError) {
        SimplePromiseFuture<R> promise = new SimplePromiseFuture<>();

        // Without a transform the chained promise is fulfilled with null; without an error
        // handler the failure is passed on unchanged.
        Action<V> endTransformChain = onTransform == null ? (x) -> promise.set(null) : promise.callbackResolver(onTransform);
        Action<Exception> endErrorChain = onError == null ? promise::fail : promise.callbackResolver(onError);

        // Registers on this promise; the returned view settles when the matching action runs, e.g.
        // p fulfilled with 2 and then(x -> x * 3) gives a view fulfilled with 6.
        thenImpl(endTransformChain, endErrorChain);
        return promise.getSecured();
    }

    private void thenImpl(Action<V> onTransform, Action<Exception> onError) {
        // Fast path without taking the monitor.
        if (done) {
            applyCallback(onTransform, onError);
        } else {
            // Now enter the protected region.
            synchronized (monitor) {
                // Rechecked under monitor because the final settle methods set done and drain the
                // lists under the same lock, so an action is either drained later or applied here.
                if (done) {
                    applyCallback(onTransform, onError);
                } else {
                    if(onTransform != null) {
                        // Queue the callbacks to be executed once this promise is resolved.
                        successCallbacks.add(onTransform);
                    }
                    if (onError != null) {
                        errorCallbacks.add(onError);
                    }
                }
            }
        }
    }
}
