package app.favorites;

import app.feed2.ArchiveEpisodeLoader;
import util.function.i_2;

public final class NegateDateFunction implements i_2 {
    public static final NegateDateFunction INSTANCE = new NegateDateFunction();

    public NegateDateFunction() {
        super();
    }

    @Override
    public Long apply(Object o) {
        ArchiveEpisodeLoader.Episode e = (ArchiveEpisodeLoader.Episode) o;
        // Negating the time means that ordering by this key puts later dates first.
        return -e.pubDate.time;
    }
}
