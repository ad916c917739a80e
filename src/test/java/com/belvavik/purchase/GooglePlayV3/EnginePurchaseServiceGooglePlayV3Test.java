/*
 * Exercises the purchase service of store type 5, created through createPurchaseService with
 * handle 42, over BillingStore. Each call goes through gl on the GL thread. A purchase opens the
 * store's screen as an activity started for result; answerPurchaseScreen answers it as
 * BillingStore decides, and only then does the outcome reach the engine log. The tests cover
 * signature failure, cancellation, owned items, one operation at a time, done(), setup failure and
 * an unknown store type.
 */
package com.belvavik.purchase.GooglePlayV3;

import static com.belvavik.host.GameHost.awaitEngineLog;
import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingStore;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.application.EngineUtils;
import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(HostTestRunner.class)
public class EnginePurchaseServiceGooglePlayV3Test {
    private EngineJNIActivity a;
    private EngineJNIPurchaseService s;

    /**
     * Lets the lambdas passed to gl throw checked exceptions, which a Runnable could not.
     */
    private interface Call {
        void run() throws Exception;
    }

    @Before
    public void setUp() {
        BillingStore.reset();
        BillingStore.addProduct("gem", "$1", "Gem", "Shiny");
        a = GameHost.startGame(null);
    }

    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
    }

    private void gl(Call call) throws Exception {
        onGLThread(a, () -> {
            // The service is created lazily on the first call, on the GL thread, and reused for
            // the rest of the test.
            if (s == null) s = a.createPurchaseService(42, 5, new HashMap<String, String>());
            call.run();
            return null;
        });
    }

    /** The user answers the store's purchase screen as BillingStore was told. */
    private void answerPurchaseScreen() {
        ShadowActivity screen = shadowOf(a);
        Intent buy = screen.getNextStartedActivityForResult().intent;
        Intent data = BillingStore.answer(buy);
        // A null answer from BillingStore comes back as RESULT_CANCELED, any other answer as
        // RESULT_OK with that data.
        screen.receiveResult(buy, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void boughtPurchaseFailsTheSignatureCheck() throws Exception {
        BillingStore.setUserBuys(true);
        gl(() -> s.purchase("gem"));
        answerPurchaseScreen();
        assertEquals("processTransactions 42 [gem state=1 reason=Error purchasing: IabResult: Signature verification failed"
                + " for sku gem (response -1003), response = -1003]", awaitEngineLog("processTransactions 42"));
    }

    @Test
    public void productsInfoCancelledPurchaseAndRestoreOfNothing() throws Exception {
        // An empty id list still yields gem in the product list.
        gl(() -> s.getProductsInfo(new ArrayList<String>()));
        assertEquals("productsInfo 42 [gem|Gem|Shiny|$1]", awaitEngineLog("productsInfo 42"));
        gl(() -> s.purchase("gem"));
        answerPurchaseScreen();
        // Without setUserBuys, the answered screen gives gem with state=3.
        assertEquals("processTransactions 42 [gem state=3 reason=null]", awaitEngineLog("processTransactions 42"));
        gl(() -> s.restoreCompletedTransactions());
        awaitEngineLog("processTransactions 42 []");
    }

    @Test
    public void ownedItemCountsOnlyWithAVerifiedSignature() throws Exception {
        // gem is owned with the payload EngineUtils builds for it, yet buying it fails with
        // response 7 and the restore below lists nothing.
        BillingStore.setOwned("gem", EngineUtils.getPurchasePayload("gem"));
        gl(() -> s.purchase("gem"));
        assertEquals("processTransactions 42 [gem state=1 reason=Error purchasing: IabResult: Unable to buy item (response 7)]",
                awaitEngineLog("processTransactions 42"));
        gl(() -> s.restoreCompletedTransactions());
        awaitEngineLog("processTransactions 42 []");
    }

    @Test
    public void oneOperationAtATimeAndNoneAfterDone() throws Exception {
        gl(() -> s.purchase("gem"));
        // The purchase screen is never answered, so the purchase is still running when the product
        // query arrives, and the query fails.
        gl(() -> s.getProductsInfo(new ArrayList<String>()));
        awaitEngineLog("getProductsInfoFailed 42 cancelled=false reason=Another purchase task is already running");
        gl(() -> s.done());
        // After done(), each operation fails with Helper is null instead of starting.
        gl(() -> s.restoreCompletedTransactions());
        awaitEngineLog("restoreCompletedTransactionsFailed 42 cancelled=false reason=Helper is null");
        gl(() -> s.getProductsInfo(new ArrayList<String>()));
        awaitEngineLog("getProductsInfoFailed 42 cancelled=false reason=Helper is null");
    }

    @Test
    public void paymentsUntilSetupFailsAndUnknownStoreType() throws Exception {
        BillingStore.failNext(3);
        boolean[] before = new boolean[1];
        CountDownLatch made = new CountDownLatch(1);
        // Waits without host steps, so the setup's answer cannot come before the first reading.
        a.runOnGLThread(() -> {
            try {
                s = a.createPurchaseService(42, 5, new HashMap<String, String>());
                // Read right after creation, before the setup's failure is delivered; it must be
                // true.
                before[0] = s.isCanMakePayments();
            } catch (Exception e) {
            }
            made.countDown();
        });
        assertTrue(made.await(30, TimeUnit.SECONDS) && before[0]);
        // Host steps then deliver the failed setup, after which isCanMakePayments turns false.
        GameHost.await(() -> !s.isCanMakePayments(), "the failed setup");
        // createPurchaseService rejects type 3; onGLThread rethrows the exception raised on the GL
        // thread to the test.
        Exception e = assertThrows(Exception.class, () -> onGLThread(a, () -> a.createPurchaseService(43, 3, null)));
        assertEquals("Can't create Android store by type = 3", e.getMessage());
    }
}
