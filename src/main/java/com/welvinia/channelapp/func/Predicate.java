package com.welvinia.channelapp.func;

/**
 * Tests a value.
 */
public interface Predicate<T> {
    boolean test(T value);
}
