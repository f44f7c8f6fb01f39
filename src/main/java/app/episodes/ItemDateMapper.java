package app.episodes;

/**
 * Date key for sorting rows; anything other than an EpisodeItem throws ClassCastException.
 */
public final class ItemDateMapper implements w1.i_2<Object, jf.e_2> {

	public static final ItemDateMapper INSTANCE = new ItemDateMapper();

	@Override
	public jf.e_2 apply(final Object item) {
		return ((EpisodeItem) item).date;
	}
}
