/*
 * Single-method sink for one untyped Object; each implementation decides what it accepts.
 */
package callback;

/**
 * Takes one value. The playback update consumers (ClearConsumer, ResetPositionConsumer,
 * MinValueConsumer, episode.PlaybackStateUpdater) implement it.
 */
public interface Sink {
    void consume(Object value);
}
