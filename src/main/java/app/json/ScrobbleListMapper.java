/*
 * Packs a list of scrobbles into one Last.fm track.scrobble request. ScrobbleParamsFiller writes
 * each scrobble's fields under that scrobble's position in the list.
 */
package app.json;

import java.util.List;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;

public final class ScrobbleListMapper implements Function {
	public static final ScrobbleListMapper INSTANCE = new ScrobbleListMapper();

	@Override
	public final Object apply(Object object) {
		List<LastFmUtil.Scrobble> scrobbles = (List<LastFmUtil.Scrobble>) object;
		// The capacity allows six parameters per scrobble plus one, so 3 scrobbles give 19.
		LastFmUtil.LastFmRequest builder = new LastFmUtil.LastFmRequest(LastFmUtil.LastFmRequest.RequestMethod.TRACK_SCROBBLE, false, scrobbles.size() * 6 + 1);
		builder.cacheable = true;
		// Indices start at 0 and step by 1, matching the list order.
		Stream.of(scrobbles).forEachIndexed(0, 1, new ScrobbleParamsFiller(builder));
		return builder;
	}
}
