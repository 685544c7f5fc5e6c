/*
 * Checks MemoizedPromiseFunction, which keeps the future that its wrapped function returns for
 * each argument, for a time-to-live given in milliseconds. Each wrapped function counts its real
 * calls in calls, so a returned value tells how many times the function actually ran.
 * ShadowSystemClock moves the Robolectric clock to reach the edge of the TTL.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;

import com.welvinia.channelapp.func.MemoizedPromiseFunction;
import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MemoizedPromiseFunctionTest {
    private final AtomicInteger calls = new AtomicInteger();

    @Test
    public void aResultIsReusedForItsArgumentUntilTheTtlEnds() throws Exception {
        // With a TTL of 1000 ms, after 999 ms "a" still gives the very same future. "b" is a new
        // argument and runs the function, which is call 2. One more millisecond expires "a", so it
        // runs again as call 3.
        MemoizedPromiseFunction<Integer, String> fn = new MemoizedPromiseFunction<>(1000,
            arg -> SimplePromiseFuture.resolve(calls.incrementAndGet()));
        PromiseFuture<Integer> first = fn.run("a");
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertSame(first, fn.run("a"));
        assertEquals(Integer.valueOf(2), fn.run("b").get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(Integer.valueOf(3), fn.run("a").get());
    }

    @Test
    public void aFailureIsNotKept() throws Exception {
        // The first call throws instead of returning a future, yet run still hands back a future.
        // The next run with the same null argument calls the function again rather than reusing
        // that failure.
        MemoizedPromiseFunction<Integer, Void> fn = new MemoizedPromiseFunction<>(60000, arg -> {
            if (calls.incrementAndGet() == 1) {
                throw new Exception("offline");
            }
            return SimplePromiseFuture.resolve(calls.get());
        });
        PromiseFuture<Integer> failed = fn.run(null);
        assertEquals(Integer.valueOf(2), fn.run(null).get());
        // The result of call 2 is kept, so this third run reuses it and calls stays at 2.
        assertNotSame(failed, fn.run(null));
        assertEquals(2, calls.get());
    }

    @Test
    public void supplantReplacesTheCachedResult() throws Exception {
        MemoizedPromiseFunction<Boolean, Void> fn = new MemoizedPromiseFunction<>(60000,
            arg -> SimplePromiseFuture.resolve(calls.incrementAndGet() > 5));
        assertEquals(false, fn.run(null).get());
        // supplant stores the given future for the argument without calling the function, so calls
        // stays at 1.
        fn.supplant(null, SimplePromiseFuture.resolve(true));
        assertEquals(true, fn.run(null).get());
        assertEquals(1, calls.get());
        // This moves the clock well past 60000 ms after the supplant, so the next run calls the
        // function again. Call 2 is not above 5, which gives false.
        ShadowSystemClock.advanceBy(Duration.ofMillis(SystemClock.elapsedRealtime() + 60000));
        assertEquals(false, fn.run(null).get());
    }
}
