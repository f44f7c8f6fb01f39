/*
 * Writes one scrobble's fields into a shared Last.fm request under the given index, so several
 * scrobbles can travel in one batch.
 */
package app.json;

import android.text.TextUtils;
import org.threeten.bp.Duration;
import app.util.AppHelpers;
import com.annimon.stream.function.IndexedConsumer;

public final class ScrobbleParamsFiller implements IndexedConsumer {
	public final LastFmUtil.LastFmRequest builder;

	@Override
	public final void accept(int index, Object object) {
		LastFmUtil.LastFmRequest builder = this.builder;
		LastFmUtil.Scrobble scrobble = (LastFmUtil.Scrobble) object;
		builder.putIndexed("artist", index, scrobble.artist);
		builder.putIndexed("track", index, scrobble.track);
		// The timestamp is sent as seconds, as Last.fm's track.scrobble takes it.
		builder.putIndexed("timestamp", index, Long.toString(scrobble.timestamp.getEpochSecond()));
		// The album is included only if it is non-empty after AppHelpers.trimOrNull.
		String album = AppHelpers.trimOrNull(scrobble.album);
		if (!TextUtils.isEmpty(album)) {
			builder.putIndexed("album", index, album);
		}
		// chosenByUser is always sent, as 1 or 0.
		builder.putIndexed("chosenByUser", index, Integer.toString(scrobble.chosenByUser? 1: 0));
		Duration duration = scrobble.duration;
		// The duration is sent in whole seconds and only when positive. For example, 3m25.9s gives
		// 205, while a zero, negative or null duration is left out.
		if (duration != null && !duration.isNegative() && !duration.isZero()) {
			builder.putIndexed("duration", index, Long.toString(duration.getSeconds()));
		}
	}

	public ScrobbleParamsFiller(final LastFmUtil.LastFmRequest builder) {
		super();
		this.builder = builder;
	}
}
