package com.belvavik.purchase;

import static com.belvavik.host.GameHost.engineLog;
import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.assertEquals;

import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.host.GameHost;
import com.standin.store.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The running game with a purchase service (handle 42) of one store type over the in-memory store, which sells "gem";
 * each store's test class inherits the purchase reaching the engine.
 */
public abstract class PurchaseServiceTest {
    protected EngineJNIActivity a;
    protected EngineJNIPurchaseService s;
    private final int mType;
    private final HashMap<String, String> mParams = new HashMap<String, String>();

    protected interface Call {
        void run() throws Exception;
    }

    /** Asks for "gem" and "nope", which no store knows. */
    protected final Call products = () -> s.getProductsInfo(new ArrayList<String>(Arrays.asList("gem", "nope")));

    protected PurchaseServiceTest(int type, String param) {
        mType = type;
        if (param != null) mParams.put(param, "1");
    }

    @Before
    public void setUp() throws Exception {
        Store.reset();
        Store.addProduct("gem", "Gem", "Shiny", "$1");
        a = GameHost.startGame(null);
        s = onGLThread(a, () -> a.createPurchaseService(42, mType, mParams));
    }

    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
    }

    @Test
    public void paidPurchaseReachesEngine() throws Exception {
        Store.setNext(Store.Answer.OK);
        assertEquals("processTransactions 42 [gem state=0 reason=null]", ask(() -> s.purchase("gem"), "processTransactions"));
    }

    /** Calls the service on the GL thread, as the engine does, and returns the first later engine line holding text. */
    protected String ask(Call call, String text) throws Exception {
        int from = engineLog().size();
        onGLThread(a, () -> {
            call.run();
            return null;
        });
        String[] line = new String[1];
        GameHost.await(() -> {
            List<String> log = engineLog();
            for (String l : log.subList(from, log.size())) if (line[0] == null && l.contains(text)) line[0] = l;
            return line[0] != null;
        }, text);
        return line[0];
    }
}
