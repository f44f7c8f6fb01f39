/*
 * Shared comparator that orders scrobbles by timestamp, oldest first. A null timestamp throws
 * NullPointerException.
 */
package app.json;

import java.util.Comparator;

public final class ScrobbleTimeComparator implements Comparator {
	public static final ScrobbleTimeComparator INSTANCE;

	@Override
	public final int compare(Object object1, Object object2) {
		LastFmUtil.Scrobble scrobble1 = (LastFmUtil.Scrobble) object1;
		LastFmUtil.Scrobble scrobble2 = (LastFmUtil.Scrobble) object2;
		return scrobble1.timestamp.compareTo(scrobble2.timestamp);
	}

	static {
		INSTANCE = new ScrobbleTimeComparator();
	}
}
