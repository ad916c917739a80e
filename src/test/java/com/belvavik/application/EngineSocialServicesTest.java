/*
 * Drives the game-report, purchase and social calls the engine makes on EngineJNIActivity, running
 * them on the GL thread. With Build.MANUFACTURER set to "Amazon", createGameReportService gives a
 * service backed by AmazonGamesClient. Its achievements reach AchievementsClient once the client
 * is ready, and pausing releases the client. Otherwise it gives EngineGooglePlayGames. The connect
 * tests answer the dialogs that login and publish show, and check that a session outlives its
 * connect object until logout.
 */
package com.belvavik.application;

import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.belvavik.gamereportservice.EngineGooglePlayGames;
import com.belvavik.gamereportservice.EngineIGameReportService;
import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** GameCircle achievements, Facebook connect and the BFG SDK missing, driven as the engine drives them. */
@RunWith(HostTestRunner.class)
public class EngineSocialServicesTest {
    /**
     * Build.MANUFACTURER as it was when this test instance was made. tearDown puts it back because
     * two tests overwrite that static.
     */
    private final String mManufacturer = Build.MANUFACTURER;

    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", mManufacturer);
    }

    /**
     * Wraps a call that may throw checked exceptions into a Callable for onGLThread that returns
     * null.
     */
    private static void run(EngineJNIActivity a, EngineUtils.RunnableWithThrows call) throws Exception {
        onGLThread(a, () -> { call.run(); return null; });
    }

    @Test
    public void bfgSdkWithoutItsActivityGivesTheEngineItsErrors() throws Exception {
        EngineJNIActivity a = GameHost.startGame(null);
        assertEquals("BFG activities not found in AndroidManifest.xml",
            assertThrows(Exception.class, () -> onGLThread(a, a::createBFGSdk)).getMessage());
        // The purchase service also fails when the SDK cannot be set up, with a message that
        // starts as checked.
        Exception e = assertThrows(Exception.class, () -> onGLThread(a, () -> a.createPurchaseService(1, 10, new HashMap<String, String>())));
        assertTrue(e.getMessage().startsWith("Can't init BFGSdk purchase service"));
    }

    private static Object client(EngineIGameReportService service) {
        // Reads the private agsClient field, which the tests expect to stay null until the client
        // is ready.
        return ReflectionHelpers.getField(service, "agsClient");
    }

    @Test
    public void achievementSentOnAmazonReachesGameCircle() throws Exception {
        // Set before startGame so that createGameReportService takes the Amazon path.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        EngineJNIActivity a = GameHost.startGame(null);
        EngineIGameReportService service = onGLThread(a, a::createGameReportService);
        GameHost.await(() -> client(service) != null, "GameCircle ready");
        run(a, () -> service.sendAchievement("ach.first"));
        // Once the client is ready, sending an achievement sets its progress to 100.
        GameHost.await(() -> Float.valueOf(100f).equals(AchievementsClient.getProgress("ach.first")), "progress 100");
    }

    @Test
    public void achievementBeforeReadyIsDroppedAndPauseReleasesTheClient() throws Exception {
        EngineJNIActivity a = GameHost.startGame(null);
        // With the manufacturer unchanged, the service is EngineGooglePlayGames. The static is
        // then changed and the game paused before the second create, so the new service has no
        // client yet.
        assertTrue(onGLThread(a, a::createGameReportService) instanceof EngineGooglePlayGames);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        GameHost.game().pause();
        EngineIGameReportService service = onGLThread(a, a::createGameReportService);
        // An achievement sent before the client is ready is logged as tried, and no progress is
        // recorded for it.
        run(a, () -> service.sendAchievement("ach.early"));
        GameHost.await(() -> ShadowLog.getLogsForTag("EngineGameCircle").stream().anyMatch(l -> l.msg.contains("ach.early was tried")), "drop");
        assertNull(AchievementsClient.getProgress("ach.early"));

        GameHost.game().resume();
        GameHost.await(() -> client(service) != null, "GameCircle ready");
        // showUi must open a dialog once the client exists.
        run(a, service::showUi);
        GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "GameCircle UI");
        AmazonGamesClient first = (AmazonGamesClient) client(service);
        GameHost.game().pause();
        // Pausing releases the current client at once, and resuming makes a different one.
        assertTrue(AmazonGamesClient.isReleased(first));
        GameHost.game().resume();
        GameHost.await(() -> client(service) != first, "a new client");
    }

    /**
     * Creates a connect object on the GL thread and inits it with app id app1 and the
     * publish_stream permission.
     */
    private static EngineJNIFBConnect connect(EngineJNIActivity a) throws Exception {
        return onGLThread(a, () -> {
            EngineJNIFBConnect fb = a.createFBConnect();
            fb.init("app1", new ArrayList<String>(Arrays.asList("publish_stream")));
            return fb;
        });
    }

    /** Runs call on the GL thread as the engine does; accepts or cancels the dialog it shows. */
    private static boolean answer(EngineJNIActivity a, Callable<Boolean> call, boolean accept) throws Exception {
        // The dialog the call shows is told apart from the latest one before it by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        FutureTask<Boolean> task = new FutureTask<Boolean>(call);
        // The call is expected to block on the GL thread until a button is pressed, so it runs
        // there as a FutureTask while this thread clicks. task.get returns its result or throws
        // ExecutionException.
        a.runOnGLThread(task);
        GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before, "dialog");
        ShadowAlertDialog.getLatestAlertDialog().getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        GameHost.await(task::isDone, "answer");
        return task.get();
    }

    @Test
    public void facebookLoginAndPublishAnswerTheEngine() throws Exception {
        EngineJNIActivity a = GameHost.startGame(null);
        EngineJNIFBConnect fb = connect(a);
        assertTrue(answer(a, fb::login, true));
        assertTrue(answer(a, () -> fb.publish(new HashMap<String, String>(Map.of("name", "New record"))), true));
    }

    @Test
    public void facebookSessionIsSavedRestoredAndEndedByLogout() throws Exception {
        EngineJNIActivity a = GameHost.startGame(null);
        EngineJNIFBConnect fb = connect(a);
        // Cancelling the login dialog makes login return false and leaves isLoggedIn false.
        assertFalse(answer(a, fb::login, false));
        assertFalse(onGLThread(a, fb::isLoggedIn));
        assertTrue(answer(a, fb::login, true));

        // A new connect object made after a successful login must find the saved session. It is
        // logged in, and login returns true without a new dialog, since the latest dialog is
        // unchanged.
        EngineJNIFBConnect later = connect(a);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(onGLThread(a, later::isLoggedIn));
        assertTrue(onGLThread(a, later::login));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        // Publish still asks, and cancelling makes it return false.
        assertFalse(answer(a, () -> later.publish(new HashMap<String, String>()), false));

        // After logout neither this object nor a newly made one is logged in, so logout also ends
        // the saved session.
        run(a, later::logout);
        assertFalse(onGLThread(a, later::isLoggedIn));
        assertFalse(onGLThread(a, connect(a)::isLoggedIn));
    }
}
