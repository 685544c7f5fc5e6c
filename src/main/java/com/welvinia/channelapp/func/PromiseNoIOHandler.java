/*
 * Callback without input or result; a thrown Exception rejects chained promises.
 */
package com.welvinia.channelapp.func;

public interface PromiseNoIOHandler {
    void run() throws Exception;
}
