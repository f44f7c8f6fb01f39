package app.episodes;

import app.feed2.ArchiveEpisodeLoader;

/**
 * Builds a completed row for an episode. Rows on the same day share one header taken from the
 * cache, which the caller owns for a single setEpisodes pass.
 */
public final class EpisodeItemFactory implements w1.i_2<ArchiveEpisodeLoader.Episode, me.a> {

	public final jf.p_2 localTimeZone;
	public final t.h_2<jf.n_2, DateHeaderItem> headerCache;

	public EpisodeItemFactory(final jf.p_2 localTimeZone, final t.h_2<jf.n_2, DateHeaderItem> headerCache) {
		this.localTimeZone = localTimeZone;
		this.headerCache = headerCache;
	}

	@Override
	public me.a apply(final ArchiveEpisodeLoader.Episode model) {
		// The header key comes from slotDate in localTimeZone, not from pubDate.
		final jf.n_2 date = jf.n_2.q(jf.e_2.H(model.slotDate, this.localTimeZone));
		DateHeaderItem header = this.headerCache.get(date);
		if (header == null) {
			// we have to cache the header so that it will always be the same instance.
			header = new DateHeaderItem(date, true);
			header.b = false;
			header.c = true;
			this.headerCache.put(date, header);
		}
		final me.a item = new CompletedEpisodeItem(header, model);
		item.d = true;
		return item;
	}
}
