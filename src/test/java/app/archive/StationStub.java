package app.archive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * The station's stand-in server for the archive tests, on the port surefire's properties name.
 */
public final class StationStub {

    private StationStub() {
    }

    public static void start() throws IOException {
        StubServers.station();
    }

    /** Runs the main looper until the condition holds; loads run on their own threads. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20L);
        }
    }
}
