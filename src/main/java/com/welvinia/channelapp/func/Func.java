package com.welvinia.channelapp.func;

/**
 * Maps an input to an output.
 */
public interface Func<TOutput, TInput> {
    TOutput run(TInput input);
}
