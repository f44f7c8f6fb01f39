/*
 * Sort key for list items: casts to EpisodeItem and returns its local date, so every item compared
 * must be an EpisodeItem.
 */
package app.episodes;

import org.threeten.bp.LocalDateTime;
import com.annimon.stream.function.Function;

public final class ItemDateMapper implements Function<Object, LocalDateTime> {

	public static final ItemDateMapper INSTANCE = new ItemDateMapper();

	@Override
	public LocalDateTime apply(final Object item) {
		return ((EpisodeItem) item).date;
	}
}
