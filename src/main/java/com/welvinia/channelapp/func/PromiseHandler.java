package com.welvinia.channelapp.func;

/**
 * Maps an input to an output. A throw rejects the chained promise.
 */
public interface PromiseHandler<TOutput, TInput> {
    TOutput run(TInput input) throws Exception;
}
