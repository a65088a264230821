package io.valralor.android.dev;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stub.BackendServer;

/**
 * Runs the app under Robolectric against the backend stand-in on the port that url_backend names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected static BackendServer server;
    private ActivityController<ActMain> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(BackendServer.DEFAULT_PORT);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeApp() {
        // App.bus is static: a screen left registered would get the next test's events.
        if (controller != null)
            controller.pause().stop().destroy();
        FirebaseApp.clearInstancesForTest();
    }

    /** Starts the app as the launcher does and waits for the home storefront's answer. */
    protected ActMain startApp() {
        controller = Robolectric.buildActivity(ActMain.class).setup();
        return controller.get();
    }

    /** Lets the main looper run until the condition holds (Volley answers arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
