/*
 * Turns each archive episode into a selectable CompletedEpisodeItem under a month header, reusing
 * one header per year-month through the caller's headerCache, which EpisodeListModel.setEpisodes
 * also consults when it adds its live row.
 */
package app.episodes;

import androidx.collection.ArrayMap;
import app.feed2.ArchiveEpisodeLoader;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.YearMonth;
import org.threeten.bp.ZoneId;
import com.annimon.stream.function.Function;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

public final class EpisodeItemFactory implements Function<ArchiveEpisodeLoader.Episode, AbstractFlexibleItem> {

	public final ZoneId localTimeZone;
	public final ArrayMap<YearMonth, DateHeaderItem> headerCache;

	public EpisodeItemFactory(final ZoneId localTimeZone, final ArrayMap<YearMonth, DateHeaderItem> headerCache) {
		this.localTimeZone = localTimeZone;
		this.headerCache = headerCache;
	}

	@Override
	public AbstractFlexibleItem apply(final ArchiveEpisodeLoader.Episode model) {
		// The month is taken from slotDate in localTimeZone, so an instant near a month boundary
		// lands in whichever month that zone sees.
		final YearMonth date = YearMonth.from(LocalDateTime.ofInstant(model.slotDate, this.localTimeZone));
		DateHeaderItem header = this.headerCache.get(date);
		if (header == null) {
			// we have to cache the header so that it will always be the same instance.
			header = new DateHeaderItem(date, true);
			header.setEnabled(false);
			header.setHidden(true);
			this.headerCache.put(date, header);
		}
		final AbstractFlexibleItem item = new CompletedEpisodeItem(header, model);
		item.setSelectable(true);
		return item;
	}
}
