/*
 * Contract between transport fragments and their host. The fragments read the current schedule
 * slot and its starting range, and register a Listener to hear when either changes.
 */
package app.nowplaying.player;

import app.feed2.ScheduleLoader;

import org.threeten.bp.Duration;

/**
 * Hosts the transport fragments: knows the schedule entry being played and the time range it
 * starts at, and tells listeners when either changes.
 */
public interface TransportHost {

    interface Listener {
        void onTransportChanged(TransportHost host);
    }

    Duration getCurrentRange();

    ScheduleLoader.Slot currentEntry();

    boolean addListener(Listener listener);

    boolean removeListener(Listener listener);
}
