/*
 * Stand-in for GameCircle's RequestResponse: whether a request failed.
 */
package com.amazon.ags.api;

public class RequestResponse {
    private final boolean mError;

    public RequestResponse(boolean error) {
        mError = error;
    }

    public boolean isError() {
        return mError;
    }
}
