/*
 * Base for tests under Robolectric. Before each test it starts a ChromaMinerServer, points
 * Variable at its URL and deletes the device Realm, so no stored device carries over; after each
 * test it closes the server. Its helpers let tests wait for main-looper work and pull the
 * VariableException out of a failed future.
 */
package com.welnemex;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welnemex.error.VariableException;
import com.welnemex.stubs.ChromaMinerServer;

import io.realm.Realm;

import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the ChromaMiner stand-in and points the SDK at it, with an empty device database. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected Context context;
    protected ChromaMinerServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ChromaMinerServer();
        Variable.initialize(new Variable.Configuration(context, server.getUrl()));
        // Deleting after initialize gives every test an empty device database, which the
        // download-once assertions rely on.
        Realm.deleteRealm(RealmManager.newDeviceConfiguration());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Idles the main looper until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds. Each pass runs pending main-looper tasks, which can deliver
        // the callbacks the condition waits for, then sleeps 5 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Fails the test if the deadline passed before the condition held.
        assertTrue(condition.getAsBoolean());
    }

    /** The VariableException that the future failed with. */
    protected static VariableException failure(Future<?> future) throws InterruptedException {
        try {
            future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // Walks the cause chain, so a VariableException wrapped at any depth is found.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof VariableException) return (VariableException) t;
            }
        }
        // Reached when the future completes normally or when no VariableException is in the chain.
        throw new AssertionError("no VariableException");
    }
}
