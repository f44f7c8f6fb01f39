/*
 * A playlist row shown as a segment, whose displayed fields are read on demand from the
 * ContentValues captured from one cursor row. Identity is the row id, while shouldNotifyChange
 * compares all values, so a list update treats items with the same id as the same item and rebinds
 * one only when a column changed. bindHolder combines the values with the adapter's shared state
 * (playing id, favorites and order) to choose padding and status tokens before updating the row's
 * views.
 */
package app.playlist2;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.Duration;

import ui.statustoken.StatusToken;

import data.provider.SegmentColumns;

import app.segments.SegmentAdapter;
import app.segments.SegmentItem;
import app.segments.SubheaderItem;

import app.util2.CursorUtils;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class PlaylistItem extends SegmentItem {

    /**
     * Columns copied from each cursor row by the adapter; _ID must have a value, since getId
     * unboxes it.
     */
    public static final EnumSet<SegmentColumns> PROJECTION =
            EnumSet.of(SegmentColumns._ID, SegmentColumns.TITLE,
                    SegmentColumns.ARTIST, SegmentColumns.ALBUM,
                    SegmentColumns.START_OFFSET, SegmentColumns.SET_BREAK);

    public static final Duration ONE_SECOND = Duration.ofSeconds(1L);

    public final ContentValues values;

    /**
     * The subheader argument is not stored; the item is created without one.
     */
    public PlaylistItem(SubheaderItem subheader, ContentValues values) {
        super(null, SegmentAdapter.ItemKind.LIST_SEGMENT);
        this.values = values;
    }

    @Override
    public CharSequence getTitle() {
        return this.values.getAsString(SegmentColumns.TITLE.columnName());
    }

    @Override
    public CharSequence getArtistName() {
        return this.values.getAsString(SegmentColumns.ARTIST.columnName());
    }

    @Override
    public CharSequence getAlbumName() {
        return this.values.getAsString(SegmentColumns.ALBUM.columnName());
    }

    @Override
    public Duration getStartOffset() {
        String columnName = SegmentColumns.START_OFFSET.columnName();
        // Converts the stored millisecond value to a Duration, falling back to null.
        return CursorUtils.getAsMillisDurationOr(values, columnName,
                null);
    }

    @Override
    public boolean isSetBreak() {
        String columnName = SegmentColumns.SET_BREAK.columnName();
        // Only a stored true counts; false or a missing value means no set break.
        return Objects.equals(
                Boolean.TRUE,
                values.getAsBoolean(columnName));
    }

    @Override
    public Uri getImageUri() {
        String columnName = SegmentColumns.ART_URI.columnName();
        return CursorUtils.getAsUriOr(values, columnName, null);
    }

    public long getId() {
        String columnName = SegmentColumns._ID.columnName();
        // Unboxed, so a row without an _ID value throws NullPointerException.
        return values.getAsLong(columnName);
    }

    @Override
    public boolean equals(Object obj) {
        // Once the superclass agrees, only the id decides; differing other values are left to shouldNotifyChange().
        if (!super.equals(obj)) return false;
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PlaylistItem that = (PlaylistItem) obj;
        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Truncates the id to int; equal ids still give equal hashes, as equals requires.
        return (int) getId();
    }

    // True when the row values differ from the other item's.
    @Override
    public boolean shouldNotifyChange(IFlexible item) {
        PlaylistItem that = (PlaylistItem) item;
        return !Objects.equals(this.values, that.values);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view,
                               FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }

    @Override
    public boolean useThemeTextColor() {
        return true;
    }

    @Override
    public void bindHolder(FlexibleAdapter<IFlexible> adapter1,
                  SegmentViewHolder holder, int position,
                  List<Object> payloads) {
        super.bindHolder(adapter1, holder, position, payloads);
        PlaylistAdapter adapter = (PlaylistAdapter) adapter1;

        boolean startPadScale = false;

        long playingId = adapter.playingId;
        if (playingId != -1L) {
            boolean inverseOrder = adapter.isOrdered();

            int thisPosition = adapter.findPosition(getId());
            int playingPosition = adapter.findPosition(playingId);
            // The ternary takes the whole && condition as its test. When both rows are found and
            // the order is inverted, rows after the playing one get padding. In every other case,
            // a row gets padding when its index is below the playing row's, and this includes a
            // row that is not found (-1). Example: unordered, with this row at 2 and the playing
            // row at 5, padding is on.
            startPadScale = (thisPosition != -1 &&
                    playingPosition != -1 &&
                    inverseOrder) ?
                            thisPosition > playingPosition :
                            thisPosition < playingPosition;
        }

        // Both pads are one second for such rows and zero otherwise.
        Duration padStart = startPadScale ?
                ONE_SECOND : Duration.ZERO;
        Duration padEnd = startPadScale ?
                ONE_SECOND : Duration.ZERO;

        Duration penultimateTransition = ONE_SECOND;

        /** Resolve the status tokens. */

        EnumSet<StatusToken> tokens =
                EnumSet.noneOf(StatusToken.class);

        // Tokens come from the row's own flag, the adapter's playing id and its favorites map, so
        // they change when the handler updates that state and notifies with STATUS_TOKENS.
        if (this.isSetBreak()) {
            tokens.add(StatusToken.SET_BREAK);
        }

        if (this.getId() == adapter.playingId) {
            tokens.add(StatusToken.NOW_PLAYING);
        }

        long id = this.getId();
        Long flags = adapter.favorites.get(id);

        // Any entry counts as a favorite, whatever its flag value.
        if (flags != null) {
            tokens.add(StatusToken.FAVORITE_ACCENT);
        }

        Duration nextThumbDuration = getStartOffset();

        updateViews(
                holder, payloads,
                padStart, padEnd,
                penultimateTransition,
                nextThumbDuration,
                tokens
        );
        // Views follow the enabled state set when the item was built.
        setViewsEnabled(holder, mEnabled);
    }

    @Override
    public SegmentViewHolder createHolder(View view,
                                          FlexibleAdapter adapter) {
        return new SegmentViewHolder(view, adapter);
    }
}
