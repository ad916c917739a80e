package com.belvavik.application;

import com.belvavik.annotation.UsedByNativeCode;

/**
 * The handle createBFGSdk gives the engine once the manifest declares the BFG SDK's activity.
 */
@UsedByNativeCode
public class EngineJNIBFGSdk {
    private EngineJNIActivity mParent;

    public EngineJNIBFGSdk(EngineJNIActivity parent) {
        mParent = parent;
    }
}
