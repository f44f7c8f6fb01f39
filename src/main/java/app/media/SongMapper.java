package app.media;

import app.archive.segments.ProviderBatchOps;
import app.player2.ShowDialogFragment;
import com.annimon.stream.function.Function;

public final class SongMapper implements Function {

    public static final SongMapper instance = new SongMapper();

    @Override
    public final Object apply(Object arg0) {
        // A request without a segment passes a null start offset, the same as in
        // ResultToEntryMapper.
        return ProviderBatchOps.buildEpisodeValues(((ShowDialogFragment.Playback.PlayRequest) arg0).episode, ((ShowDialogFragment.Playback.PlayRequest) arg0).showId, ((ShowDialogFragment.Playback.PlayRequest) arg0).uri, ((ShowDialogFragment.Playback.PlayRequest) arg0).segment == null ? null : ((ShowDialogFragment.Playback.PlayRequest) arg0).segment.startOffset);
    }
}
