/*
 * Callback producing a value; a thrown Exception rejects the chained promise.
 */
package com.welvinia.channelapp.func;

public interface PromiseOutputOnlyHandler<TOutput> {
    TOutput run() throws Exception;
}
