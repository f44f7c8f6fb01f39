package app.json;

import java.util.List;
import v1.u_2;
import util.function.i_2;
import y1.b_2;

public final class ScrobbleListMapper implements i_2 {
	public static final ScrobbleListMapper INSTANCE = new ScrobbleListMapper();

	@Override
	public final Object apply(Object object) {
		List<LastFmUtil.Scrobble> scrobbles = (List<LastFmUtil.Scrobble>) object;
		// The third argument allows six indexed fields per scrobble, matching
		// ScrobbleParamsFiller, plus one. For example, 3 scrobbles give 19.
		LastFmUtil.LastFmRequest builder = new LastFmUtil.LastFmRequest(LastFmUtil.LastFmRequest.RequestMethod.TRACK_SCROBBLE, false, scrobbles.size() * 6 + 1);
		builder.cacheable = true;
		new u_2<>(null, new b_2<>(scrobbles)).Q(0, 1, new ScrobbleParamsFiller(builder));
		return builder;
	}
}
