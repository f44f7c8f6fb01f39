/*
 * Segment row backed by one parsed playlist segment, whose fields the getters return directly.
 * bindHolder first lets SegmentItem draw texts and artwork. It then derives durations, start
 * offset and status tokens from nowPlaying and from the owning PlaylistSegmentAdapter's live flag
 * and favorite map, and passes them to updateViews.
 */
package app.segments;

import android.net.Uri;

import androidx.annotation.NonNull;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import app.feed2.SegmentsParser;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.Duration;

import ui.statustoken.StatusToken;

public final class TrackSegmentItem extends SegmentItem
{
    public TrackSegmentItem(final SubheaderItem header,
                            final @NonNull SegmentsParser.Segment track,
                            final SegmentAdapter.ItemKind segmentType)
    {
        super(null, segmentType);
        this.track = track;
    }

    /**
     * Set by the owner; compared in shouldNotifyChange and turned into the NOW_PLAYING token while
     * binding.
     */
    public boolean nowPlaying;
    public final @NonNull SegmentsParser.Segment track;

    @Override
    public boolean isSetBreak()
    {
        return track.setBreak;
    }

    @Override
    public CharSequence getTitle()
    {
        return track.title;
    }

    @Override
    public CharSequence getArtistName()
    {
        return track.artist;
    }

    @Override
    public CharSequence getAlbumName()
    {
        return track.album;
    }

    @Override
    public Uri getImageUri()
    {
        return null;
    }

    @Override
    public Duration getStartOffset()
    {
        return track.startOffset;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same class and segment kind first, then equal segments.
        if (!super.equals(o)) return false;

        if (this == o) {
            return true;
        } else if (o == null || TrackSegmentItem.class != o.getClass()) {
            return false;
        } else {
            final TrackSegmentItem that = (TrackSegmentItem) o;
            return Objects.equals(this.track, that.track);
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes only the segment while equals also checks the kind; equal items still get equal
        // hashes.
        return Objects.hash(track);
    }

    @Override
    public boolean shouldNotifyChange(final IFlexible other)
    {
        // Expects the other item to be a TrackSegmentItem; only a change in nowPlaying or enabled
        // state asks for a rebind.
        final TrackSegmentItem item = (TrackSegmentItem) other;
        return nowPlaying != item.nowPlaying
                || mEnabled != item.mEnabled;
    }

    @Override
    public void bindHolder(final FlexibleAdapter<IFlexible> adapter,
                           final SegmentViewHolder holder,
                           final int position,
                           final List<Object> payloads)
    {
        super.bindHolder(adapter, holder, position, payloads);
        // Binding requires the adapter to be a PlaylistSegmentAdapter.
        final PlaylistSegmentAdapter playlistAdapter =
                (PlaylistSegmentAdapter) adapter;

        // In live mode, tracks not playing get a one-second duration with one second elapsed. The
        // playing track, and every track outside live mode, gets zero duration and zero elapsed.
        final boolean bigBless =
                playlistAdapter.liveMode && !nowPlaying;
        final Duration segmentDuration = bigBless
                ? oneSecond
                : Duration.ZERO;
        final Duration elapsedDuration = bigBless
                ? oneSecond
                : Duration.ZERO;
        // Remaining time is one second in every case.
        final Duration remainingDuration = oneSecond;
        // Live mode passes a null offset, so updateViews gets a null time text.
        final Duration startOffset = playlistAdapter.liveMode
                ? null
                : track.startOffset;

        final EnumSet<StatusToken> statusTokens =
                EnumSet.noneOf(StatusToken.class);
        if (nowPlaying) {
            statusTokens.add(StatusToken.NOW_PLAYING);
        }
        if (track.setBreak) {
            statusTokens.add(StatusToken.SET_BREAK);
        }
        // Marked favorite when the adapter's map holds a non-null id for this segment.
        if (playlistAdapter.favoriteIds.get(track) != null) {
            statusTokens.add(StatusToken.FAVORITE_ACCENT);
        }

        updateViews(holder,
                payloads,
                segmentDuration,
                elapsedDuration,
                remainingDuration,
                startOffset,
                statusTokens);

        // Applied last, so the enabled state covers the views just bound.
        setViewsEnabled(holder, mEnabled);
    }

    public static final Duration oneSecond = Duration.ofSeconds(1L);
}
