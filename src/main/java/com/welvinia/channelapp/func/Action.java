package com.welvinia.channelapp.func;

/**
 * Consumes a value. It runs inside Runnables, so it throws no checked exception.
 */
public interface Action<TInput> {
    void run(TInput input);
}
