// Stands in for the stores' servers behind the Amazon, Samsung Apps, Vodafone AppSelect and Nook SDK stand-ins:
// one in-memory catalogue and account. It knows no products, owns nothing and answers unpaid unless a test's own
// call says otherwise.
package com.standin.store;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    public enum Answer { OK, CANCELLED, OWNED, UNPAID, UNKNOWN, FAILED }

    /** What the SDK stand-ins tell of a product. */
    public static class Product {
        public final String sku, title, description, price;

        protected Product(String[] product) {
            sku = product[0];
            title = product[1];
            description = product[2];
            price = product[3];
        }
    }

    private static final Map<String, String[]> sProducts = new LinkedHashMap<String, String[]>();
    private static final Set<String> sOwned = new LinkedHashSet<String>();
    private static final Set<String> sRevoked = new LinkedHashSet<String>();
    private static Answer sNext;
    private static int sPageSize = Integer.MAX_VALUE;

    public static synchronized void reset() {
        sProducts.clear();
        sOwned.clear();
        sRevoked.clear();
        sNext = null;
        sPageSize = Integer.MAX_VALUE;
    }

    public static synchronized void addProduct(String sku, String title, String desc, String price) {
        sProducts.put(sku, new String[] { sku, title, desc, price });
    }

    public static synchronized void setOwned(String sku) {
        sOwned.add(sku);
    }

    public static synchronized void revoke(String sku) {
        sOwned.remove(sku);
        sRevoked.add(sku);
    }

    /** OK or CANCELLED answers the next purchase; FAILED fails the next request of any kind. */
    public static synchronized void setNext(Answer answer) {
        sNext = answer;
    }

    /** How many purchases one page of purchase history holds. */
    public static synchronized void setPageSize(int size) {
        sPageSize = size;
    }

    /** FAILED when a test failed this request, else OK. */
    public static synchronized Answer check() {
        if (sNext != Answer.FAILED)
            return Answer.OK;
        sNext = null;
        return Answer.FAILED;
    }

    /** {sku, title, description, price} of each known SKU asked for. */
    public static synchronized List<String[]> products(Collection<String> skus) {
        List<String[]> products = new ArrayList<String[]>();
        for (String sku : skus) {
            if (sProducts.containsKey(sku))
                products.add(sProducts.get(sku));
        }
        return products;
    }

    public static synchronized Answer buy(String sku) {
        Answer next = sNext;
        sNext = null;
        if (next == Answer.FAILED)
            return next;
        if (!sProducts.containsKey(sku))
            return Answer.UNKNOWN;
        if (sOwned.contains(sku))
            return Answer.OWNED;
        if (next == Answer.OK)
            sOwned.add(sku);
        return next == null ? Answer.UNPAID : next;
    }

    public static synchronized List<String> owned() {
        return new ArrayList<String>(sOwned);
    }

    public static synchronized List<String> revoked() {
        return new ArrayList<String>(sRevoked);
    }

    public static synchronized int pageSize() {
        return sPageSize;
    }

    /** Answers later on the main looper, as a store's SDK does; after dispose it answers no more. */
    public static class Client {
        private volatile boolean mDisposed;

        protected void later(final Runnable answer) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (!mDisposed)
                        answer.run();
                }
            });
        }

        public void dispose() {
            mDisposed = true;
        }
    }
}
