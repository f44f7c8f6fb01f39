package app.archive;

import java.io.IOException;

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
}
