/*
 * Runs the shared purchase tests against store type 10 and checks three things: the SDK tracks the
 * game activity through pause/stop and start/resume; product, purchase, promotion and restore
 * answers reach the engine for handle 42; and done() leaves the notification center with no
 * observers.
 */
package com.belvavik.purchase.BFGSdk;

import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;

import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineUtils;
import com.belvavik.host.GameHost;
import com.belvavik.purchase.PurchaseServiceTest;
import com.bfg.sdk.BfgPlacements;
import com.bfg.sdk.BfgSdk;
import com.bfg.sdk.NSNotificationCenter;
import com.standin.store.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BFG SDK's store (10), with the SDK's activity declared for the run. */
@RunWith(HostTestRunner.class)
public class EnginePurchaseServiceBFGSdkTest extends PurchaseServiceTest {
    private long mStart;

    public EnginePurchaseServiceBFGSdkTest() {
        super(10, null);
    }

    @Before
    @Override
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo sdk = new ActivityInfo();
        sdk.name = EngineUtils.BFG_SDK_ACTIVITY;
        sdk.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(sdk);
        mStart = SystemClock.elapsedRealtime();
        super.setUp();
    }

    @Test
    public void sdkFollowsTheActivityAndPassesOnTheStoreAnswers() throws Exception {
        // Startup up to the first frame must take less clock time than the splash delay.
        assertTrue(SystemClock.elapsedRealtime() - mStart < EngineJNIActivity.SPLASH_DELAY_TIME);
        GameHost.game().pause().stop();
        assertEquals("stopped", BfgSdk.getActivityState());
        GameHost.game().start().resume();
        assertEquals("resumed", BfgSdk.getActivityState());
        assertNotNull(onGLThread(a, a::createBFGSdk));

        // The title is the id gem rather than Gem, unlike the other stores' tests here, and nope
        // is left out.
        assertEquals("productsInfo 42 [gem|gem|Shiny|$1]", ask(products, "productsInfo"));
        Store.setNext(Store.Answer.FAILED);
        assertEquals("processTransactions 42 [gem state=1 reason=Can't connect]", ask(() -> s.purchase("gem"), "processTransactions"));
        // The FAILED answer set before the previous purchase does not repeat: this purchase still
        // reports state=1, but with an empty reason.
        assertEquals("processTransactions 42 [gem state=1 reason=]", ask(() -> s.purchase("gem"), "processTransactions"));
        Store.setNext(Store.Answer.OK);
        // A purchase started from a promotion placement, not through the service, still reaches
        // the engine.
        assertEquals("processTransactions 42 [gem state=0 reason=null]",
            ask(() -> BfgPlacements.startPurchaseFromPromotion("gem"), "processTransactions"));
        assertEquals("processTransactions 42 [gem state=4 reason=null]", ask(() -> s.restoreCompletedTransactions(), "processTransactions"));
        Store.setNext(Store.Answer.FAILED);
        assertEquals("restoreCompletedTransactionsFailed 42 cancelled=false reason=Restore Failed",
            ask(() -> s.restoreCompletedTransactions(), "restoreCompletedTransactionsFailed"));
        onGLThread(a, () -> { s.done(); return null; });
        assertEquals(0, NSNotificationCenter.defaultCenter().observerCount());
    }
}
