/*
 * Stand-in for the BFG SDK's notification (NSNotification): it carries the object posted with it.
 */
package com.bfg.sdk;

public class NSNotification {
    private final Object mObject;

    NSNotification(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }
}
