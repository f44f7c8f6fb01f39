package app.media;

import app.feed2.SegmentsParser;
import app.player2.ShowDialogFragment;
import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;

/**
 * Turns a PlayRequest into an EpisodeRequest with the same episode and show id.
 */
public final class ResultToEntryMapper implements Function {

    public static final ResultToEntryMapper instance =
        new ResultToEntryMapper();

    @Override
    public final Object apply(Object arg0) {
        ShowDialogFragment.ActionListener.PlayRequest result =
                (ShowDialogFragment.ActionListener.PlayRequest) arg0;
        SegmentsParser.Segment segment = result.segment;
        // The segment's start offset becomes the max age; a request with no segment gets a null
        // max age.
        Duration maxAge = (segment == null)
                ? null : segment.startOffset;
        return new AbstractPlaylistFragment.EpisodeRequest(result.episode,
                result.showId, maxAge);
    }
}
