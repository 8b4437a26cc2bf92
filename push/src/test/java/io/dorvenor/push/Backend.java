package io.dorvenor.push;

import static org.junit.Assert.assertTrue;

import io.dorvenor.push.stubs.PushBackend;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Runs the backend stand-in on port 443 for one test, for the app id and secret the tests
 * initialize the library with.
 */
public class Backend extends ExternalResource {
    public static final String APP_ID = "test-app";
    public static final String APP_SECRET = "test-secret";

    public PushBackend server;

    @Override
    protected void before() throws Throwable {
        server = new PushBackend(APP_ID, APP_SECRET).start(443);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Waits up to ten seconds for what the library sends in the background. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
