// Stands in for Amazon's in-app purchasing SDK: where a purchase updates request starts in the purchase history.
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset(0);
    final int mIndex;

    Offset(int index) {
        mIndex = index;
    }
}
