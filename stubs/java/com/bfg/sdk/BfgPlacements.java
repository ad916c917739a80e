/*
 * Stand-in for the BFG SDK's placements (promotions shown in the game): a promotion whose buy
 * button the user taps posts the start-purchase notification with {"purchaseProductID": id}.
 */
package com.bfg.sdk;

import java.util.Hashtable;

public class BfgPlacements {
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "bfgPlacements.contentStartPurchase";

    public static void startPurchaseFromPromotion(String productId) {
        Hashtable<String, Object> content = new Hashtable<String, Object>();
        content.put("purchaseProductID", productId);
        NSNotificationCenter.defaultCenter().postNotification(BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE, content);
    }
}
