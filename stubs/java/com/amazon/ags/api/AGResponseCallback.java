/*
 * Stand-in for GameCircle's AGResponseCallback: gets a request's result.
 */
package com.amazon.ags.api;

public interface AGResponseCallback<T extends RequestResponse> {
    void onComplete(T result);
}
