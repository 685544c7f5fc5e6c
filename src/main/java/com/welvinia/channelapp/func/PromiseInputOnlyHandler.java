/*
 * Callback consuming a value; a thrown Exception rejects the chained promise.
 */
package com.welvinia.channelapp.func;

public interface PromiseInputOnlyHandler<TInput> {
    void run(TInput input)  throws Exception;
}
