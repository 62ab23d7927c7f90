package com.cyvirex.promolab;

/**
 * Called once when a request ends, with its result.
 */
public interface KPRequestCompletionListener<T> {
    void requestComplete(T result);
}
