/*
 * Wraps each incoming Episode in a PlayRequest. It attaches the name, URI and segment given at
 * construction, so every episode mapped by one instance shares those three values.
 */
package app.media;

import android.net.Uri;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import app.player2.ShowDialogFragment;
import com.annimon.stream.function.Function;

public final class EntryBuilder implements Function {

    public final String name;

    public final Uri uri;

    public final SegmentsParser.Segment metadata;

    public EntryBuilder(String name, Uri uri, SegmentsParser.Segment metadata) {
        this.name = name;
        this.uri = uri;
        this.metadata = metadata;
    }

    @Override
    public final Object apply(Object arg0) {
        return new ShowDialogFragment.ActionListener.PlayRequest(
                (ArchiveEpisodeLoader.Episode) arg0, name, uri, metadata);
    }
}
