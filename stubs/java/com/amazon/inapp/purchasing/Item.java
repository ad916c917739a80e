// Stands in for Amazon's in-app purchasing SDK: a product of the catalogue.
package com.amazon.inapp.purchasing;

import com.standin.store.Store;

public class Item extends Store.Product {
    public enum ItemType { ENTITLED }

    Item(String[] product) {
        super(product);
    }

    public String getSku() { return sku; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getPrice() { return price; }

    public ItemType getItemType() { return ItemType.ENTITLED; }
}
