/*
 * Holds one station server and one music-API server per class loader. Each is started lazily on
 * the port of the URL in the woofmoo.station.url or woofmoo.discogs.url system property. The class
 * also gives tests Robolectric helpers: a connected network, and two ways of pumping the main
 * looper until a condition holds. Each Robolectric sandbox loads its own copy of this class, so a
 * static field can be null while a server from another sandbox already holds the port; startOn
 * then treats the bind failure as a server already running.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Starts the stub servers once per test JVM, on the ports that surefire's system properties name
 * (the app reads its base URLs once, when their classes load).
 */
public final class StubServers {

    /**
     * Assigned before start is called, so later calls return this object even when start hit
     * BindException. In that case the returned object is not the one serving the port.
     */
    private static StationServer station;
    private static MusicApiServer musicApis;

    public static synchronized StationServer station() throws IOException {
        if (station == null) {
            station = new StationServer(StationServer.defaultData());
            startOn(() -> station.start(portOf("woofmoo.station.url")));
        }
        return station;
    }

    public static synchronized MusicApiServer musicApis() throws IOException {
        if (musicApis == null) {
            musicApis = new MusicApiServer(MusicApiServer.defaultData());
            startOn(() -> musicApis.start(portOf("woofmoo.discogs.url")));
        }
        return musicApis;
    }

    /**
     * Gives the active network what a device's connected Wi-Fi has (Robolectric's default network
     * lacks internet, validated, foreground, not suspended), since the app's loaders check them.
     * Robolectric resets it after each test, so a test calls this before it loads.
     */
    public static void online() {
        final ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[] {
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED}) {
            shadowOf(capabilities).addCapability(capability);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper with its clock, and the app's own threads, until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, while each pass moves the looper's clock 20 ms. A
        // message delayed 5 s is therefore reached after about 250 passes, well within the 20 s.
        final long end = System.currentTimeMillis() + 20_000L;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L));
            Thread.sleep(5L);
        }
    }

    /** Runs the main looper until the condition holds; loads run on their own threads. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Unlike await, idle() runs only what is due now and never moves the clock, so delayed
        // messages and animations stay pending. The wait relies on work done by other threads.
        final long end = System.currentTimeMillis() + 20_000L;
        while (true) {
            // Idles before the first check, so already posted work runs even when the condition
            // would hold anyway.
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

    private static int portOf(String property) {
        // The URL must name its port, because getPort gives -1 when it has none. A missing
        // property makes URI.create throw NullPointerException.
        return URI.create(System.getProperty(property)).getPort();
    }

    private interface Start {
        void run() throws IOException;
    }

    /**
     * Only BindException is swallowed; any other IOException reaches the caller.
     */
    private static void startOn(Start start) throws IOException {
        try {
            start.run();
        } catch (BindException alreadyRunning) {
            // Started by an earlier class loader of this JVM (each Robolectric sandbox loads its own copy).
        }
    }
}
