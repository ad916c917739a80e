// Stands in for the Nook in-app purchase SDK: products by EAN, purchase and the user's purchases, each answered
// later to its listener from the shared in-memory store.
package com.bn.sdk.iap;

import android.content.Context;

import com.standin.store.Store;

import java.util.ArrayList;
import java.util.List;

public class NookIap extends Store.Client {
    /** Statuses are Store.Answer's ordinals: besides these, 3 payment declined, 4 no such EAN, 5 store unreachable. */
    public static final int STATUS_OK = 0;
    public static final int STATUS_CANCELLED = 1;
    public static final int STATUS_OWNED = 2;

    public interface ResultListener<T> {
        void onResult(int status, T result);
    }

    public static class Product extends Store.Product {
        Product(String[] product) {
            super(product);
        }
    }

    public NookIap(Context context) {
    }

    public void getProducts(List<String> eans, ResultListener<List<Product>> listener) {
        List<Product> products = new ArrayList<Product>();
        for (String[] product : Store.products(eans))
            products.add(new Product(product));
        answer(Store.check(), products, listener);
    }

    public void purchase(String ean, ResultListener<String> listener) {
        answer(Store.buy(ean), ean, listener);
    }

    public void getPurchases(ResultListener<List<String>> listener) {
        answer(Store.check(), Store.owned(), listener);
    }

    private <T> void answer(final Store.Answer answer, final T result, final ResultListener<T> listener) {
        later(new Runnable() {
            public void run() {
                listener.onResult(answer.ordinal(), result);
            }
        });
    }
}
