/*
 * Runs the shared purchase tests for type 7 through the constructor, then loops over types 7, 8
 * and 9. For each type it builds a fresh service on the reset Store and checks the same sequence:
 * a purchase with no answer set, then cancelled, paid, already-owned, restore, failed restore and
 * failed product query.
 */
package com.belvavik.purchase;

import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.assertEquals;

import com.belvavik.host.HostTestRunner;
import com.standin.store.Store;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;

/** Samsung Apps (7), Vodafone AppSelect (8) and Nook (9), each with the settings its store reads. */
@RunWith(HostTestRunner.class)
public class EnginePurchaseServiceStoresTest extends PurchaseServiceTest {
    public EnginePurchaseServiceStoresTest() {
        super(7, "itemGroupId");
    }

    @Test
    public void eachStoreReportsProductsPurchasesRestoresAndFailures() throws Exception {
        // Each row holds the store type, the parameter key its store reads (none for 9), the
        // reason reported for a purchase with no answer set, and the reason for a failed restore
        // or product query.
        Object[][] stores = { { 7, "itemGroupId", "UNPAID", "FAILED" }, { 8, "appId", "UNPAID", "FAILED" },
            { 9, null, "Nook status 3", "Nook status 5" } };
        for (Object[] store : stores) {
            Store.reset();
            Store.addProduct("gem", "Gem", "Shiny", "$1");
            HashMap<String, String> params = new HashMap<String, String>();
            if (store[1] != null) params.put((String) store[1], "1");
            // The new service replaces s, so products and the purchase calls below use it; params
            // holds only the row's key, mapped to "1".
            s = onGLThread(a, () -> a.createPurchaseService(42, (Integer) store[0], params));

            assertEquals("productsInfo 42 [gem|Gem|Shiny|$1]", ask(products, "productsInfo"));
            assertEquals("processTransactions 42 [gem state=1 reason=" + store[2] + "]", ask(() -> s.purchase("gem"), "processTransactions"));
            Store.setNext(Store.Answer.CANCELLED);
            assertEquals("processTransactions 42 [gem state=3 reason=null]", ask(() -> s.purchase("gem"), "processTransactions"));
            Store.setNext(Store.Answer.OK);
            assertEquals("processTransactions 42 [gem state=0 reason=null]", ask(() -> s.purchase("gem"), "processTransactions"));
            // Buying gem again after the paid purchase reports state=4, and so does the restore
            // that follows.
            assertEquals("processTransactions 42 [gem state=4 reason=null]", ask(() -> s.purchase("gem"), "processTransactions"));
            assertEquals("processTransactions 42 [gem state=4 reason=null]", ask(() -> s.restoreCompletedTransactions(), "processTransactions"));
            Store.setNext(Store.Answer.FAILED);
            assertEquals("restoreCompletedTransactionsFailed 42 cancelled=false reason=" + store[3],
                ask(() -> s.restoreCompletedTransactions(), "restoreCompletedTransactionsFailed"));
            Store.setNext(Store.Answer.FAILED);
            assertEquals("getProductsInfoFailed 42 cancelled=false reason=" + store[3], ask(products, "getProductsInfoFailed"));
        }
    }
}
