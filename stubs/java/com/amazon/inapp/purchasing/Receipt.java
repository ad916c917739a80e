// Stands in for Amazon's in-app purchasing SDK: proof that the user owns a SKU.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;

    Receipt(String sku) {
        mSku = sku;
    }

    public String getSku() { return mSku; }
}
