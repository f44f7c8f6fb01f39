package app.media;

import app.archive.segments.ProviderBatchOps;
import app.player2.ShowDialogFragment;
import com.annimon.stream.function.Function;

/**
 * Builds provider values from a PlayRequest's episode, show id and URI, plus the segment's start
 * offset, which is null when there is no segment.
 */
public final class SongMapper implements Function {

    public static final SongMapper instance = new SongMapper();

    @Override
    public final Object apply(Object arg0) {
        return ProviderBatchOps.buildEpisodeValues(((ShowDialogFragment.ActionListener.PlayRequest) arg0).episode, ((ShowDialogFragment.ActionListener.PlayRequest) arg0).showId, ((ShowDialogFragment.ActionListener.PlayRequest) arg0).uri, ((ShowDialogFragment.ActionListener.PlayRequest) arg0).segment == null ? null : ((ShowDialogFragment.ActionListener.PlayRequest) arg0).segment.startOffset);
    }
}
