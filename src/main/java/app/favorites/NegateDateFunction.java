/*
 * Maps an episode to its publish time in epoch milliseconds, negated, so ascending order by this
 * key puts newer episodes first: 2000 becomes -2000, which sorts before -1000.
 */
package app.favorites;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;

public final class NegateDateFunction implements Function {
    public static final NegateDateFunction INSTANCE = new NegateDateFunction();

    public NegateDateFunction() {
        super();
    }

    @Override
    public Long apply(Object o) {
        ArchiveEpisodeLoader.Episode e = (ArchiveEpisodeLoader.Episode) o;
        return -e.pubDate.toEpochMilli();
    }
}
