/*
 * Maps an archive Episode to its infoUri field; no other field of the episode is read.
 */
package app.player2;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;

public final class EpisodeIdFunction implements Function {

    public static final EpisodeIdFunction INSTANCE = new EpisodeIdFunction();

    @Override
    public Object apply(Object o) {
        ArchiveEpisodeLoader.Episode item = (ArchiveEpisodeLoader.Episode) o;
        int segmentFlags = ShowDialogFragment.UNSET;
        return item.infoUri;
    }
}
