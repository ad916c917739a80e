/*
 * Runs the shared purchase tests against store type 6 and adds two of its own: a product query, a
 * failed purchase and an already-owned purchase, then a paged restore, a failed restore and
 * done(). Each step goes through ask, which calls the service on the GL thread and waits for the
 * first new engine line holding the given text.
 */
package com.belvavik.purchase.AmazonAppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvavik.host.GameHost;
import com.belvavik.purchase.PurchaseServiceTest;
import com.standin.store.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class EnginePurchaseServiceAmazonAppStoreTest extends PurchaseServiceTest {
    public EnginePurchaseServiceAmazonAppStoreTest() {
        super(6, null);
    }

    @Test
    public void productsAndPurchaseStatuses() throws Exception {
        // Of the two ids that products asks for, only gem is listed; nope is left out.
        assertEquals("productsInfo 42 [gem|Gem|Shiny|$1]", ask(products, "productsInfo"));
        Store.setNext(Store.Answer.FAILED);
        assertEquals("getProductsInfoFailed 42 cancelled=false reason=Failed", ask(products, "getProductsInfoFailed"));
        assertEquals("processTransactions 42 [gem state=1 reason=FAILED]", ask(() -> s.purchase("gem"), "processTransactions"));
        Store.setOwned("gem");
        assertEquals("processTransactions 42 [gem state=4 reason=null]", ask(() -> s.purchase("gem"), "processTransactions"));
    }

    @Test
    public void restoreOverTwoPagesOnceThenFailedThenDone() throws Exception {
        Store.setOwned("a");
        Store.setOwned("b");
        Store.revoke("c");
        // With one item per page, the three items come back over several pages yet reach the
        // engine as a single processTransactions line, with the revoked c first.
        Store.setPageSize(1);
        assertEquals("processTransactions 42 [c state=2 reason=null, a state=0 reason=null, b state=0 reason=null]",
            ask(() -> s.restoreCompletedTransactions(), "processTransactions"));
        Store.setNext(Store.Answer.FAILED);
        assertEquals("restoreCompletedTransactionsFailed 42 cancelled=false reason=FAILED",
            ask(() -> s.restoreCompletedTransactions(), "restoreCompletedTransactionsFailed"));
        // Exactly one processTransactions line in the engine log shows that the failed restore
        // sent no further processTransactions line.
        assertEquals(1, GameHost.engineLog().stream().filter(l -> l.startsWith("processTransactions")).count());
        GameHost.onGLThread(a, () -> {
            s.done();
            return null;
        });
        // done() must leave no receiver registered for the NOTIFY intent.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.amazon.inapp.purchasing.NOTIFY")));
    }
}
