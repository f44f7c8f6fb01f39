/*
 * Playlist list adapter. buildItemsFromCursor turns a query cursor into entry items, optionally
 * grouped under section headers, and replaces the adapter's data with them. The class also tracks
 * the current entry and the archive/show keys that carry status tokens. setCurrentItem and
 * setStatusTokens each work out the positions a change affects and pass them to
 * notifyRangesChanged with CHANGE_STATUS_TOKENS. Position lookups go through findPositionById,
 * which returns -1 for an id that is not in the list.
 */
package app.playlist4;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import app.feed2.ArchiveEpisodeLoader;

import app.ui.headers.StickyHeaderAdapter;

import com.einzelcode.woofmoo.R;

import data.provider.PlaylistEntryColumns;

import eu.davidea.flexibleadapter.items.IFlexible;

import ui.notice.NoticeItem;

import ui.statustoken.StatusToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.function.IntPredicate;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.LongMapToInt;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Params;

/**
 * A list model that holds {@link SectionHeaderItem}s and {@link PlaylistEntryItem}s, interleaved
 * where appropriate.
 */
public final class PlaylistDataSource extends StickyHeaderAdapter<IFlexible> {
    
    /**
     * Start index for full scans and for the wrap-around pass in findPositionById.
     */
    public static final int DEFAULT_INDEX = 0;
    
    public final NoticeItem noticeItem;
    
    /**
     * Held weakly. When the context is gone, buildItemsFromCursor still builds items but skips the
     * fallback header titles.
     */
    public final WeakReference<Context> contextRef;
    
    public boolean autoRefresh = true;
    
    public boolean showHeaders;
    
    /**
     * The {@link ArchiveEpisodeLoader.ArchiveShowKey}s that carry a status token.
     */
    public Set<ArchiveEpisodeLoader.ArchiveShowKey> statusTokens =
            Collections.emptySet();
    
    public final EnumSet<StatusToken> enabledStates =
            EnumSet.allOf(StatusToken.class);
    
    /**
     * -1 means no current entry. setCurrentItem reads the old value as a stream argument before
     * overwriting it.
     */
    public long currentItemId = -1L;
    
    public long lastItemId = -1L;
    
    public enum ChangeKind {
        CHANGE_MEDIA_PROGRESS_VALUES,
        CHANGE_STATUS_TOKENS,
        CHANGE_DOWNLOAD,
    }
    
    /**
     * The auto-download notice is built here but not added to the list. A non-null message is
     * passed to addScrollableHeader as its own notice.
     */
    public PlaylistDataSource(final Object firingListener,
                              final Context context, @Nullable final CharSequence message) {
        super(null, firingListener, false);
        this.contextRef = new WeakReference<>(context);
        this.noticeItem = new NoticeItem(
                context.getText(R.string.notice_playlist_auto_download));
        this.noticeItem.tint = ContextCompat.getColorStateList(context, R.color.warning);
        this.noticeItem.iconResId = R.drawable.ic_cloud_download_black_24dp;
        if (null != message) {
            this.addScrollableHeader(new NoticeItem(message));
        }
    }
    
    /**
     * Scans entry items from fromIndex to the end, then wraps around to scan from 0 up to
     * fromIndex. It returns the first matching position, or -1. Headers and other non-entry items
     * are skipped, and a negative fromIndex is clamped to 0. For example, with 10 items and
     * fromIndex 7, positions 7 to 9 are tried before 0 to 6, so the whole list is still covered.
     */
    public int findPositionById(final long id, final int fromIndex) {
        final int itemCount = this.getItemCount();
        boolean found = false;
        int positionResult = -1;
        final int start = Math.max(0, fromIndex);
        for (int i = start; i < itemCount; ++i) {
            final IFlexible listItem = this.getItem(i);
            if (listItem instanceof PlaylistEntryItem) {
                final PlaylistEntryItem playlistEntryItem = (PlaylistEntryItem)listItem;
                if (playlistEntryItem.getId() == id) {
                    found = true;
                    positionResult = i;
                    break;
                }
            }
        }
        // The wrap-around pass runs only when the first pass did not start at 0. Math.min keeps it
        // within bounds when start is at or beyond itemCount, in which case the first pass checks
        // nothing.
        if (!found && DEFAULT_INDEX != start) {
            for (int i = DEFAULT_INDEX; i < Math.min(itemCount, start); ++i) {
                final IFlexible listItem = this.getItem(i);
                if (listItem instanceof PlaylistEntryItem) {
                    final PlaylistEntryItem playlistEntryItem = (PlaylistEntryItem)listItem;
                    if (playlistEntryItem.getId() == id) {
                        found = true;
                        positionResult = i;
                        break;
                    }
                }
            }
        }
        if (found) return positionResult;
        return -1;
    }
    
    public boolean hasStatusToken(int archiveId, int showId) {
        Set<ArchiveEpisodeLoader.ArchiveShowKey> set = this.statusTokens;
        // Builds a new key for each lookup, so the result depends on the equality of
        // ArchiveShowKey.
        return set.contains(new ArchiveEpisodeLoader.ArchiveShowKey(archiveId, showId));
    }
    
    public void setCurrentItem(long playlistEntryId) {
        // Both the new and the previous current rows need rebinding. distinct leaves a single id
        // when they are equal; setting 42 while 42 is current refreshes one row.
        final LongStream idStream = LongStream.of(playlistEntryId, currentItemId)
                .distinct()
                .filterNot(IsNoneIdPredicate.INSTANCE);
        // Map the ids to adapter positions and drop the ones that are not in the list.
        final PlaylistPositionMapper positionMapper = new PlaylistPositionMapper(this);
        final LongMapToInt positions = new LongMapToInt(idStream.iterator(), positionMapper);
        final MinusOneIntPredicate missingPosition = MinusOneIntPredicate.INSTANCE;
        final IntPredicate positionFilter = IntPredicate.Util.negate(missingPosition);
        final Set updatePositions =
                IntStream.of(new IntFilter(positions, positionFilter))
                        .boxed()
                        .collect(Collectors.toSet());
        currentItemId = playlistEntryId;
        notifyRangesChanged(updatePositions, ChangeKind.CHANGE_STATUS_TOKENS);
    }
    
    /**
     * Copies the given keys into a new set, treating null as empty. It then pairs every position
     * with its item, keeps the entry items that DuplicateItemFilter passes, and collects their
     * positions.
     */
    public void setStatusTokens(@Nullable final Collection<ArchiveEpisodeLoader.ArchiveShowKey> tokens) {
        final ArraySet<ArchiveEpisodeLoader.ArchiveShowKey> existingTokens = new ArraySet<>(0);
        if (null != tokens) existingTokens.addAll(tokens);
        // Collect the positions of the entry items whose status token changed.
        final IntStream indices = IntStream.range(DEFAULT_INDEX, this.getItemCount());
        final IndexedPairFactory pairFactory = new IndexedPairFactory(this);
        final IntMapToObj indexedItems = new IntMapToObj<>(indices.iterator(), pairFactory);
        final PairItemPredicate entryPredicate = PairItemPredicate.INSTANCE;
        final ObjFilter entryItems = new ObjFilter<>(indexedItems, entryPredicate);
        final DuplicateItemFilter changedFilter = new DuplicateItemFilter(this, existingTokens);
        final ObjFilter changedItems = new ObjFilter<>(entryItems, changedFilter);
        final PairFirstFunction positionOf = PairFirstFunction.INSTANCE;
        final ObjMap itemPositions = new ObjMap<>(changedItems, positionOf);
        // Drives the Collector by hand: the supplier makes the container, the accumulator adds
        // each position, and the finisher, if present, produces the final set.
        final Collector collector = (Collector) Collectors.toSet();
        final Object container = collector.supplier().get();
        while (itemPositions.hasNext()) {
            final Object position = itemPositions.next();
            collector.accumulator().accept(container, position);
        }
        final Function finisher = collector.finisher();
        final Set positions = (Set) (finisher != null ? finisher.apply(container) : container);
        // The field is replaced only after the positions are collected. While DuplicateItemFilter
        // runs with this adapter, statusTokens still holds the previous set.
        this.statusTokens = existingTokens;
        notifyRangesChanged(positions, ChangeKind.CHANGE_STATUS_TOKENS);
    }
    
    /**
     * Builds one entry item per cursor row and hands the list to updateDataSet. Returns a read-only view. A
     * null or empty cursor gives an empty list.
     */
    public List<PlaylistEntryItem> buildItemsFromCursor(final Cursor cursor, final boolean notify) {
        final List<PlaylistEntryItem> entriesList;
        final int count = null == cursor ? 0 : cursor.getCount();
        final String playlistIdLeft = PlaylistEntryColumns.PLAYLIST_ID.columnName();
        // A null cursor gives count 0, and the || short-circuits, so moveToFirst is never called
        // on null.
        if (count == 0 || !cursor.moveToFirst()) {
            entriesList = Collections.emptyList();
        } else {
            entriesList = new ArrayList<>(count);
            // getColumnIndexOrThrow throws IllegalArgumentException when the query lacks the
            // playlist id column or the title alias, before any item is built.
            final int playlistIdColumnIndex = cursor.getColumnIndexOrThrow(playlistIdLeft);
            final int titleColumnIndex = cursor.getColumnIndexOrThrow(PlaylistFragment.TITLE_COLUMN_ALIAS);
            final Context context = contextRef.get();
            final Resources ctxResources = null == context ? null : context.getResources();
            do {
                final PlaylistEntryItem entriesItem = new PlaylistEntryItem(null, cursor);
                final Uri localUri = entriesItem.getLocalUri();
                // For an entry with a local URI, the size is read from disk; File.length gives 0
                // for a missing file. A malformed URI string records -1.
                if (null != localUri) {
                    long fileSizeValue;
                    try {
                        fileSizeValue = new File(new URI(localUri.toString())).length();
                    } catch (URISyntaxException e) {
                        fileSizeValue = -1L;
                    }
                    if (entriesItem.fileSize != fileSizeValue) {
                        entriesItem.fileSize = fileSizeValue;
                    }
                }
                // Consecutive rows with the same playlist id reuse the previous item's header
                // object, while the first row or a new id gets a fresh header. Grouping follows
                // cursor order, so playlist ids 1, 1, 2, 1 yield three headers.
                if (showHeaders) {
                    SectionHeaderItem sectionHeaderItem;
                    final PlaylistEntryItem entriesPreviousItem =
                            entriesList.isEmpty() ? null : (PlaylistEntryItem) entriesList.get(entriesList.size() - 1);
                    if (null != entriesPreviousItem) {
                        if (entriesItem.values.getAsLong(playlistIdLeft).longValue()
                                == entriesPreviousItem.values.getAsLong(playlistIdLeft).longValue()) {
                            sectionHeaderItem =
                                    entriesPreviousItem.getHeader();
                        } else {
                            final long playlistId = cursor.getLong(playlistIdColumnIndex);
                            CharSequence title = cursor.getString(titleColumnIndex);
                            // A null title falls back to a generated ad-hoc title. If the context
                            // is gone, the header title stays null.
                            if (title == null && ctxResources != null) title = PlaylistFragment.adHocPlaylistTitle(ctxResources, playlistId);
                            sectionHeaderItem = new SectionHeaderItem(true, playlistId, title);
                        }
                    } else {
                        final long playlistId = cursor.getLong(playlistIdColumnIndex);
                        CharSequence title = cursor.getString(titleColumnIndex);
                        if (title == null && ctxResources != null) title = PlaylistFragment.adHocPlaylistTitle(ctxResources, playlistId);
                        sectionHeaderItem = new SectionHeaderItem(true, playlistId, title);
                    }
                    entriesItem.setHeader(sectionHeaderItem);
                }
                entriesList.add(entriesItem);
            } while (cursor.moveToNext());
        }
        // The raw List cast lets entry items pass where updateDataSet expects the adapter's
        // IFlexible items. The same list is then returned, wrapped read-only.
        updateDataSet((List) entriesList, notify);
        return Collections.unmodifiableList(entriesList);
    }
}
