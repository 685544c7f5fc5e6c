/*
 * Checks the chaining rules of PromiseFuture on SimplePromiseFuture. then and thenAwait map a
 * fulfilled value, and a throwing callback or a rejected inner future rejects the chain.
 * catchError and catchErrorAwait recover a rejection, and all joins several futures. reflect turns
 * either outcome into a value, doFinally runs a side step, and a future settles only once. reason
 * reads a rejection through get, so every rejection here is checked as an ExecutionException
 * carrying the very exception that was thrown.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromiseFutureTest {
    private static final Exception BOOM = new Exception("boom");

    /**
     * Returns the cause of the ExecutionException thrown by get, cast to Exception. A fulfilled
     * future fails the test instead.
     */
    private static Exception reason(PromiseFuture<?> future) throws InterruptedException {
        try {
            future.get();
        } catch (ExecutionException e) {
            return (Exception) e.getCause();
        }
        throw new AssertionError("the future was fulfilled");
    }

    @Test
    public void thenAndCatchErrorFollowTheOutcome() throws Exception {
        assertEquals(Integer.valueOf(4), SimplePromiseFuture.resolve(2).then(x -> x * 2).get());
        // A throwing callback rejects the chain; catchError recovers it and passes successes on.
        PromiseFuture<Integer> failed = SimplePromiseFuture.resolve(2).then(x -> {
            throw BOOM;
        });
        assertSame(BOOM, reason(failed));
        // then on a rejected future skips its callback and passes the same exception on.
        assertSame(BOOM, reason(failed.then(x -> x + 1)));
        assertEquals(Integer.valueOf(-1), failed.catchError(err -> -1).get());
        // catchError on a fulfilled future leaves the value as it is: 2, not -1. catchErrorAwait
        // does the same with a future-returning callback.
        assertEquals(Integer.valueOf(2), SimplePromiseFuture.resolve(2).catchError(err -> -1).get());
        assertEquals(Integer.valueOf(-1), failed.catchErrorAwait(err -> SimplePromiseFuture.resolve(-1)).get());
        assertEquals(Integer.valueOf(2), SimplePromiseFuture.resolve(2).catchErrorAwait(err -> SimplePromiseFuture.resolve(-1)).get());
    }

    @Test
    public void thenAwaitFollowsTheInnerFuture() throws Exception {
        SimplePromiseFuture<String> inner = new SimplePromiseFuture<>();
        PromiseFuture<String> outer = SimplePromiseFuture.resolve(1).thenAwait(x -> inner.getSecured());
        // thenAwait gives a future that stays pending until the inner future settles, here through
        // inner.set.
        assertFalse(outer.isDone());
        inner.set("done");
        assertEquals("done", outer.get());
        assertSame(BOOM, reason(SimplePromiseFuture.resolve(1).thenAwait(x -> SimplePromiseFuture.reject(BOOM))));
        // A callback that returns null instead of a future gives a fulfilled null, not a failure.
        assertEquals(null, SimplePromiseFuture.resolve(1).thenAwait(x -> null).get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void allKeepsOrderAndRejectsOnAnyFailure() throws Exception {
        SimplePromiseFuture<Integer> late = new SimplePromiseFuture<>();
        // all keeps argument order, not settling order: late settles last yet comes first, giving
        // [1, 2]. It stays pending while any input is pending.
        PromiseFuture<List<Integer>> both = PromiseFuture.all(late.getSecured(), SimplePromiseFuture.resolve(2));
        assertFalse(both.isDone());
        late.set(1);
        assertEquals(Arrays.asList(1, 2), both.get());

        // One rejected input rejects the whole with that same exception. all with no arguments
        // fulfills with an empty list.
        PromiseFuture<List<Integer>> failing = PromiseFuture.all(SimplePromiseFuture.resolve(1), SimplePromiseFuture.reject(BOOM));
        assertSame(BOOM, reason(failing));
        assertTrue(PromiseFuture.<Integer>all().get().isEmpty());
    }

    @Test
    public void reflectNeverRejects() throws Exception {
        // reflect fulfills even for a rejection, with a Reflected that tells which outcome it was.
        // value() on a rejected one throws IllegalStateException.
        PromiseFuture.Reflected<Integer> ok = SimplePromiseFuture.resolve(3).reflect().get();
        assertTrue(ok.isFulfilled());
        assertEquals(Integer.valueOf(3), ok.value());
        PromiseFuture.Reflected<Integer> bad = SimplePromiseFuture.<Integer>reject(BOOM).reflect().get();
        assertTrue(bad.isRejected());
        assertSame(BOOM, bad.reason());
        try {
            bad.value();
            fail("value() of a rejection");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void doFinallyRunsOnBothPathsAndKeepsTheOutcome() throws Exception {
        List<String> ran = new ArrayList<>();
        // The action runs after a fulfillment and after a rejection, in that order here, and the
        // outcome passes through unchanged. An action that throws replaces even a fulfilled value
        // with its own exception.
        assertEquals(Integer.valueOf(5), SimplePromiseFuture.resolve(5).doFinally(() -> ran.add("ok")).get());
        assertSame(BOOM, reason(SimplePromiseFuture.reject(BOOM).doFinally(() -> ran.add("failed"))));
        assertEquals(Arrays.asList("ok", "failed"), ran);
        Exception finallyError = new Exception("finally");
        assertSame(finallyError, reason(SimplePromiseFuture.resolve(5).doFinally(() -> {
            throw finallyError;
        })));
    }

    @Test
    public void aFutureSettlesOnce() throws Exception {
        SimplePromiseFuture<Integer> future = new SimplePromiseFuture<>();
        future.set(1);
        try {
            // A second set throws IllegalStateException, and the first value stays.
            future.set(2);
            fail("a second set");
        } catch (IllegalStateException expected) {
        }
        assertEquals(Integer.valueOf(1), future.get());

        // adopt seals at once: the future then follows the adopted one only.
        SimplePromiseFuture<Integer> adopted = new SimplePromiseFuture<>();
        SimplePromiseFuture<Integer> follower = new SimplePromiseFuture<>();
        follower.adopt(adopted.getSecured());
        try {
            follower.fail(BOOM);
            fail("fail after adopt");
        } catch (IllegalStateException expected) {
        }
        // Sealed does not mean done: follower stays pending until adopted settles, and then it
        // rejects with the same BOOM.
        assertFalse(follower.isDone());
        adopted.fail(BOOM);
        assertSame(BOOM, reason(follower.getSecured()));
    }
}
