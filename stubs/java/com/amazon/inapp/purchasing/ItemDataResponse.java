// Stands in for Amazon's in-app purchasing SDK: the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * Unlike the SDK's, this response has no request ID accessor.
 */
public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final ItemDataRequestStatus mStatus;
    private final Map<String, Item> mItems;
    private final Set<String> mUnavailable;

    ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> items, Set<String> unavailable) {
        mStatus = status;
        mItems = items;
        mUnavailable = unavailable;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() { return mStatus; }

    public Map<String, Item> getItemData() { return mItems; }

    public Set<String> getUnavailableSkus() { return mUnavailable; }
}
