/*
 * List row for one queue track whose data sits in a media-session Bundle: start offset, duration,
 * id, position and a ContentValues of columns. PlaybackListAdapter.updateItemStates writes the
 * start, end and live fields, and bindHolder turns them into progress values, status tokens and
 * title colors using the adapter's playback state, offset and favorites. shouldNotifyChange
 * compares these fields and the bundle values to decide whether a row differs, and equality rests
 * on the bundle's segment id.
 */
package app.playback2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.dalrato.wfmu.widget.ProgressBarCompat;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;
import app.segments.SegmentAdapter;
import app.segments.SegmentItem;
import app.segments.SubheaderItem;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import data.provider.SegmentColumns;
import ui.statustoken.StatusToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import org.threeten.bp.Duration;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class TrackItem extends SegmentItem {
    /**
     * One-second floor used when a duration is missing or zero, and as the small fixed progress
     * shown for live rows.
     */
    public static final Duration MIN_DURATION = Duration.ofSeconds(1L);

    /**
     * Played offset into the track, clamped between zero and the duration; written by
     * PlaybackListAdapter.
     */
    public Duration start = Duration.ZERO;
    /**
     * Buffered offset into the track, clamped the same way; bindHolder passes it on as the maximum
     * end.
     */
    public Duration end = Duration.ZERO;
    /**
     * True once playback has passed the track's end, and for every track before the current one.
     */
    public boolean live;

    public final Bundle bundle;

    public TrackItem(SubheaderItem parent, Bundle bundle, SegmentAdapter.ItemKind itemKind) {
        super(null/*parent*/, itemKind);

        this.bundle = bundle;
    }

    /**
     * Duration stored in milliseconds under SEGMENTS_DURATION, or null when the bundle lacks it.
     */
    public Duration getEndPosition() {
        Long duration = AppHelpers.getBundleLong(this.bundle, MediaSessionCallback.SEGMENTS_DURATION);
        return duration == null ? null : Duration.ofMillis(duration.longValue());
    }

    public long getItemId() {
        return this.bundle.getLong(MediaSessionCallback.SEGMENTS_VALUE_ID);
    }

    @Override
    public boolean shouldNotifyChange(IFlexible other) {
        TrackItem that = (TrackItem) other;
        ContentValues values = this.getValues();
        ContentValues thatValues = that.getValues();
        return !(this.live == that.live
                && Objects.equals(this.start, that.start)
                && Objects.equals(this.end, that.end)
                && this.bundle.getInt(MediaSessionCallback.SEGMENTS_POSITION)
                == that.bundle.getInt(MediaSessionCallback.SEGMENTS_POSITION)
                && Objects.equals(this.getEndPosition(), that.getEndPosition())
                && ((values == null) == (thatValues == null) && values != null
                && values.keySet().equals(thatValues.keySet())
                ? values.valueSet().equals(thatValues.valueSet())
                : false));
    }

    public ContentValues getValues() {
        return this.bundle.getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
    }

    @Override
    public void bindHolder(
            FlexibleAdapter<IFlexible> flexibleAdapter,
            SegmentViewHolder holder,
            int offset,
            List<Object> diff) {
        final PlaybackListAdapter adapter = (PlaybackListAdapter) flexibleAdapter;

        // An empty payload list means a full bind, and Payload.CHANGE also forces every part to be
        // redrawn.
        final boolean viewInvalidated = diff.isEmpty() || diff.contains(Payload.CHANGE);

        SegmentAdapter.PartialUpdate PU_TOKEN = SegmentAdapter.PartialUpdate.STATUS_TOKENS;
        {
            super.bindHolder(flexibleAdapter, holder, offset, diff);
        }

        // Stays null when the bundle has no start offset, and is also cleared when the
        // offset-adjusted value satisfies isNegative().
        Duration itemPosition = this.getStartOffset();
        if (itemPosition != null) {
            // Example: an offset of 30 s with positionOffset -45 s gives -15 s, which is cleared
            // to null.
            itemPosition = itemPosition.plus(adapter.positionOffset);

            if (itemPosition.isNegative()) {
                itemPosition = null;
            }
        }

        Duration start;
        Duration end;
        Duration maxEnd;
        // Live rows show a fixed one-second start, end and maximum; a row without a duration shows
        // a zero start and zero maximum against a one-second end.
        if (this.live) {
            start = MIN_DURATION; // minimize visible part
            end = start;
            maxEnd = start;
        } else {
            end = this.getEndPosition();
            if (end == null) {
                start = Duration.ZERO;
                end = MIN_DURATION; // minimize visible part
                maxEnd = start;
            } else {
                start = this.start;
                maxEnd = this.end;
            }
        }

        // The progress foreground is dimmed to half alpha when nothing is buffered; live rows
        // count as active here because their maximum is one second.
        final boolean active = maxEnd.compareTo(Duration.ZERO) > 0;

        if (holder.progressStyler != null) {
            final Drawable progress = ((ProgressBarCompat) holder.progressStyler.getView()).getForegroundCompat();
            if (progress != null) {
                progress.setAlpha(active ? 0xFF : 0x7F);
            }
        }

        // A progress-only update also recomputes status tokens, added to a new list instead of
        // changing the one passed in.
        if (!viewInvalidated && diff.contains(SegmentAdapter.PartialUpdate.PROGRESS_VALUES)) {
            List<Object> list = new ArrayList<>(diff);
            list.add(PU_TOKEN);
            diff = list;
        }

        EnumSet<StatusToken> PU_TOKEN_OBJ;
        // Tokens are built only on a full bind or a token update; otherwise an empty set is passed
        // on.
        if (viewInvalidated || diff.contains(PU_TOKEN)) {
            PU_TOKEN_OBJ = EnumSet.noneOf(StatusToken.class);
            if (this.isActive()) {
                // The active row gets NOW_PLAYING while the adapter's state counts as playing, and
                // NOW_PLAYING_ACCENT otherwise.
                PU_TOKEN_OBJ.add(PlaybackStates.isPlaying(adapter.playbackState) ?
                        StatusToken.NOW_PLAYING : StatusToken.NOW_PLAYING_ACCENT);
            }

            if (this.isSetBreak()) {
                PU_TOKEN_OBJ.add(StatusToken.SET_BREAK);
            }

            if (adapter.getFavoriteId(this.getItemId()) != null) {
                PU_TOKEN_OBJ.add(StatusToken.FAVORITE_ACCENT);
            }
        } else {
            PU_TOKEN_OBJ = EnumSet.noneOf(StatusToken.class);
        }

        updateViews(holder, diff, start, maxEnd, end, itemPosition, PU_TOKEN_OBJ);

        if (viewInvalidated || diff.contains(PU_TOKEN)) {
            // Title and artist use the primary text color when the row is now playing or has a
            // start above zero, and the secondary color otherwise.
            int[] attrs = {
                    PU_TOKEN_OBJ.contains(StatusToken.NOW_PLAYING)
                            || PU_TOKEN_OBJ.contains(StatusToken.NOW_PLAYING_ACCENT)
                            || start.compareTo(Duration.ZERO) > 0
                            ? android.R.attr.textColorPrimary
                            : android.R.attr.textColorSecondary,
            };
            Context context = holder.getContentView().getContext();
            TypedArray a = context.obtainStyledAttributes(attrs);
            ColorStateList csl;
            try {
                csl = a.getColorStateList(0);
            } finally {
                a.recycle();
            }
            holder.titleView.setTextColor(csl);
            holder.artistView.setTextColor(csl);
        }
    }

    @Override
    public CharSequence getAlbumName() {
        return this.getValues().getAsString(SegmentColumns.ALBUM.columnName());
    }

    @Override
    public Uri getImageUri() {
        return CursorUtils.getAsUriOr(this.getValues(), SegmentColumns.ART_URI.columnName(), null);
    }

    @Override
    public CharSequence getArtistName() {
        return this.getValues().getAsString(SegmentColumns.ARTIST.columnName());
    }

    @Override
    public CharSequence getTitle() {
        return this.getValues().getAsString(SegmentColumns.TITLE.columnName());
    }

    @Override
    public boolean isSetBreak() {
        Boolean setBreak = this.getValues().getAsBoolean(SegmentColumns.SET_BREAK.columnName());
        // A missing set-break column counts as false.
        return setBreak != null && setBreak;
    }

    @Override
    public boolean useThemeTextColor() {
        return true;
    }

    /**
     * Active needs a start offset in the bundle, a start for which isZero() is false, and a row that is
     * not live.
     */
    public boolean isActive() {
        return this.getStartOffset() != null && !this.start.isZero() && !this.live;
    }

    /**
     * Millisecond start offset from the bundle as a Duration, or null when absent.
     */
    @Override
    public Duration getStartOffset() {
        Long startOffset = AppHelpers.getBundleLong(this.bundle, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
        return startOffset == null ? null : Duration.ofMillis(startOffset.longValue());
    }

    public long getId() {
        return this.bundle.getLong(MediaSessionCallback.SEGMENTS_VALUE_ID);
    }

    @Override
    public boolean equals(Object obj) {
        // Both the superclass check and a matching segment id are required; the id alone does not
        // make two rows equal.
        if (!super.equals(obj)) return false;

        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        TrackItem that = (TrackItem) obj;
        return this.getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Ids above Integer.MAX_VALUE all hash to MAX_VALUE; equal ids still give equal hashes,
        // consistent with equals.
        return (int) Math.min(Integer.MAX_VALUE, getId());
    }
}
