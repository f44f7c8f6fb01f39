/*
 * Maps a segment Bundle to a Duration: its SEGMENTS_VALUE_START_OFFSET long, read as milliseconds,
 * plus the held offset; 90000 ms with a 10-second offset gives 100 seconds.
 */
package app.playerui;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

import org.threeten.bp.Duration;

import com.annimon.stream.function.Function;

public final class TimestampMapper implements Function {
    public final Duration offset;

    public TimestampMapper(final Duration offset) {
        this.offset = offset;
    }

    @Override
    public final Object apply(final Object o) {
        final Duration offset = this.offset;
        return Duration.ofMillis(((Bundle) o).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET)).plus(offset);
    }
}
