package app.archive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import stubs.StationServer;

/**
 * The station's stand-in server for the archive tests. The app reads its address from the system
 * properties woofmoo.station.url and woofmoo.assets.url when WFMUApplication loads: with them set
 * (the build may fix them) the server is started on their port, without them on a free port that
 * is then set.
 */
public final class StationStub {
    private static StationServer server;

    private StationStub() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final String url = System.getProperty("woofmoo.station.url");
        final HttpUrl fixed = url == null ? null : HttpUrl.parse(url);
        server = new StationServer(StationServer.defaultData()).start(fixed == null ? 0 : fixed.port());
        if (fixed == null) {
            System.setProperty("woofmoo.station.url", server.baseUrl());
            System.setProperty("woofmoo.assets.url", server.baseUrl());
        }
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
