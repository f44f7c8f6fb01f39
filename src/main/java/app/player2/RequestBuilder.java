/*
 * Turns each parsed segment of one archived episode into ContentValues for a segment insert. The
 * fields come from the segment's own title, artist, album and offset; from the episode's ids,
 * dates and URLs; and from values fixed at construction, namely the add time, the subtitle and the
 * art URI, plus the owner's show id and title.
 */
package app.player2;

import android.net.Uri;

import app.archive.segments.ProviderBatchOps.InsertSegmentsTask.SegmentBuilder;
import app.feed2.ArchiveEpisodeLoader.Episode;
import app.feed2.SegmentsParser.Segment;
import org.threeten.bp.Instant;
import com.annimon.stream.function.Function;

public final class RequestBuilder implements Function<Segment,Object> {
    public final ShowDialogFragment owner;
    public final Episode episode;
    public final Instant instant;
    public final String title;
    public final Uri uri;

    public RequestBuilder(final ShowDialogFragment owner, final Episode episode, final Instant instant, final String title,
                   final Uri uri) {
        this.owner = owner;
        this.episode = episode;
        this.instant = instant;
        this.title = title;
        this.uri = uri;
    }

    @Override
    public Object apply(Segment segment) {
        final ShowDialogFragment owner = this.owner;
        final Episode episode = this.episode;
        final Instant instant = this.instant;
        final String title = this.title;
        final Uri uri = this.uri;
        final SegmentBuilder builder = new SegmentBuilder();
        // Break segments are rejected with IllegalArgumentException, so callers must filter them
        // out before mapping.
        if (segment.setBreak) {
            throw new IllegalArgumentException();
        } else {
            builder.segmentTitle = segment.title;
            builder.segmentArtist = segment.artist;
            builder.segmentAlbum = segment.album;
            builder.startOffset = segment.startOffset;
        }
        builder.archiveId = episode.archiveId;
        builder.episodeId = episode.episodeId;
        builder.datePublished = episode.pubDate;
        builder.segmentsUrl = episode.segmentsUri;
        builder.infoUrl = episode.infoUri;
        builder.sourceUrl = episode.linkUri;
        // The same instant is reused, so every segment from one builder shares one dateAdded.
        builder.dateAdded = instant;
        // The show id and title are read from the owner on each call.
        builder.showId = owner.getShowId();
        builder.showTitle = owner.getShowTitle();
        builder.showSubtitle = title;
        builder.episodeArtUrl = uri;
        return builder.toContentValues();
    }
}
