// Stands in for Vodafone AppSelect's billing SDK: an application's products, purchase and the products the user
// owns, each answered later to its callback from the shared in-memory store.
package com.vodafone.appselect;

import android.content.Context;

import com.standin.store.Store;

import java.util.ArrayList;
import java.util.List;

public class AppSelect extends Store.Client {
    public enum Status { CANCELLED, OWNED, UNPAID, UNKNOWN, FAILED }

    public interface Callback<T> {
        void onSuccess(T result);
        void onError(Status status);
    }

    public static class Product extends Store.Product {
        Product(String[] product) {
            super(product);
        }
    }

    public AppSelect(Context context, String appId) {
        if (appId == null)
            throw new IllegalArgumentException("No application id");
    }

    public void getProducts(List<String> productIds, Callback<List<Product>> callback) {
        List<Product> products = new ArrayList<Product>();
        for (String[] product : Store.products(productIds))
            products.add(new Product(product));
        answer(Store.check(), products, callback);
    }

    public void purchase(String productId, Callback<String> callback) {
        answer(Store.buy(productId), productId, callback);
    }

    public void getOwnedProducts(Callback<List<String>> callback) {
        answer(Store.check(), Store.owned(), callback);
    }

    private <T> void answer(final Store.Answer answer, final T result, final Callback<T> callback) {
        later(new Runnable() {
            public void run() {
                if (answer == Store.Answer.OK)
                    callback.onSuccess(result);
                else
                    callback.onError(Status.valueOf(answer.name()));
            }
        });
    }
}
