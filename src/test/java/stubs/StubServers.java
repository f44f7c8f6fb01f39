package stubs;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;

/**
 * Starts the stub servers once per test JVM, on the ports that surefire's system properties name
 * (the app reads its base URLs once, when their classes load).
 */
public final class StubServers {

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

    private static int portOf(String property) {
        return URI.create(System.getProperty(property)).getPort();
    }

    private interface Start {
        void run() throws IOException;
    }

    private static void startOn(Start start) throws IOException {
        try {
            start.run();
        } catch (BindException alreadyRunning) {
            // Started by an earlier class loader of this JVM (each Robolectric sandbox loads its own copy).
        }
    }
}
