/*
 * Exercises EnginePurchaseServiceGooglePlay, built directly with handle 7 over BillingStore, which
 * setUp resets to sell only gem. Creating the service logs an empty processTransactions line,
 * which each test awaits before acting. awaitEngineLog matches any line since the game started, so
 * each text a test awaits differs from the lines before it.
 */
package com.belvavik.purchase.GooglePlay;

import static com.belvavik.host.GameHost.awaitEngineLog;
import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.billing.BillingStore;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(HostTestRunner.class)
public class EnginePurchaseServiceGooglePlayTest {
    private EngineJNIActivity a;
    private EnginePurchaseServiceGooglePlay s;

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

    private void service() throws Exception {
        // Built on the GL thread, as the engine would create it.
        s = onGLThread(a, () -> new EnginePurchaseServiceGooglePlay(a, 7, new HashMap<String, String>()));
    }

    @Test
    public void boughtPurchaseFailsTheSignatureCheck() throws Exception {
        BillingStore.setUserBuys(true);
        service();
        awaitEngineLog("processTransactions 7 []");
        s.purchase("gem");
        awaitEngineLog("processTransactions 7 [gem state=1 reason=Signature verification failed]");
    }

    @Test
    public void restoredOnceOwnedAnsweredLocallyCancelledAndRefused() throws Exception {
        // Recorded in PurchaseDatabase before the service exists, so the purchase of gem below
        // reports state=4.
        new PurchaseDatabase(a).addPurchase("gem");
        service();
        awaitEngineLog("processTransactions 7 []");
        assertTrue(a.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
        s.purchase("gem");
        awaitEngineLog("processTransactions 7 [gem state=4 reason=null]");
        s.purchase("coin");
        awaitEngineLog("processTransactions 7 [coin state=1 reason=RESULT_ITEM_UNAVAILABLE]");
        BillingStore.addProduct("coin", "$2", "Coin", "Round");
        // With setUserBuys not called in this test, buying the now-sold coin reports state=3.
        s.purchase("coin");
        awaitEngineLog("processTransactions 7 [coin state=3 reason=null]");
        // An empty id list gives an empty product list here, whereas the type 5 service in the
        // next test lists gem for it.
        s.getProductsInfo(new ArrayList<String>());
        awaitEngineLog("productsInfo 7 []");
    }

    @Test
    public void unsupportedBillingRestoreFailureAndDone() throws Exception {
        BillingStore.failNext(3);
        service();
        GameHost.await(() -> !s.isCanMakePayments(), "billing unsupported");
        BillingStore.failNext(2);
        s.restoreCompletedTransactions();
        awaitEngineLog("restoreCompletedTransactionsFailed 7 cancelled=false reason=RESULT_SERVICE_UNAVAILABLE");
        // done() and purchase are called from the test thread here, not through onGLThread; after
        // done() the purchase fails with Can't connect.
        s.done();
        s.purchase("gem");
        awaitEngineLog("processTransactions 7 [gem state=1 reason=Can't connect]");
    }
}
