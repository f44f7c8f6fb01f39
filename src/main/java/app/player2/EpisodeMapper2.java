/*
 * Turns each episode of an indexed stream into a PlayRequest for the dialog's show, with no third
 * argument.
 */
package app.player2;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import com.annimon.stream.function.IndexedFunction;

public final class EpisodeMapper2 implements IndexedFunction {

    public final ShowDialogFragment fragment;
    public final SegmentsParser.Segment segment;

    public EpisodeMapper2(ShowDialogFragment fragment, SegmentsParser.Segment segment) {
        this.fragment = fragment;
        this.segment = segment;
    }

    @Override
    public Object apply(int index, Object o) {
        ShowDialogFragment fragment = this.fragment;
        ArchiveEpisodeLoader.Episode item = (ArchiveEpisodeLoader.Episode) o;
        SegmentsParser.Segment segment;
        // Only the first episode, at index 0, carries the segment given at construction. Each
        // later episode gets null, so a stream [a, b] gives requests with segment s and then null.
        if (index == 0) {
            segment = this.segment;
        } else {
            segment = null;
        }

        return new ShowDialogFragment.ActionListener.PlayRequest(item, fragment.getShowId(), null, segment);
    }
}
