/*
 * Predicate that matches a segment whose title, artist and album all equal the stored values.
 * ResultHandler uses it to link bookmark rows to adapter segments.
 */
package app.segments;

import java.util.Objects;

import app.feed2.SegmentsParser.Segment;

import com.annimon.stream.function.Predicate;

public final class TrackKeyFilter implements Predicate<Segment> {
    public final String title;
    public final String artist;
    public final String album;

    public TrackKeyFilter(String title, String artist, String album) {
        super();
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    @Override
    public boolean test(Segment segment) {
        // Objects.equals makes two nulls match, so a bookmark without an album still matches a
        // segment without an album.
        return (Objects.equals(title, segment.title)
                && Objects.equals(artist, segment.artist)
                && Objects.equals(album, segment.album));
    }
}
