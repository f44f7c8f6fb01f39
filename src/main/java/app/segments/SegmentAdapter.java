/*
 * Base RecyclerView adapter for segment lists and grids. submitItems groups segments under
 * numbered SubheaderItem headers when any set break is present. It routes them through a stream
 * collector when the adapter reports an ordered state, then hands the list to updateDataSet.
 * Subclasses supply the range bounds that createM3uFile needs. ItemKind ordinals double as view
 * types, which ties items, headers and the spacing decoration from createItemDecoration together.
 */
package app.segments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.util.AppHelpers;

import com.einzelcode.woofmoo.R;

import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;

import util.ArrayUtils;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.annimon.stream.iterator.LazyIterator;

import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import app.ui.headers.StickyHeaderAdapter;

import okhttp3.HttpUrl;

import com.annimon.stream.function.Function;

public abstract class SegmentAdapter extends StickyHeaderAdapter<IFlexible>
{
    /**
     * Item kinds; the ordinals are used as view types, so the declaration
     * order is significant.
     */
    public enum ItemKind {
        GRID_HEADER,
        GRID_SEGMENT,
        LIST_HEADER,
        LIST_SEGMENT
    }

    /**
     * Read by submitItems to pick the header kind and divider constraints; change it through
     * setGridMode, which reports whether it changed.
     */
    public boolean gridMode;

    public SegmentAdapter(final List<IFlexible> items,
                          final Object listener,
                          final boolean stickyHeaders,
                          final Context context)
    {
        super(items, listener, stickyHeaders);
        new WeakReference<>(context);
    }

    /**
     * Counts the tracks (segments that are not set breaks) in the given header.
     */
    public int countTracks(final IHeader header)
    {
        // Only SegmentItem entries count, and set breaks are excluded; a section holding two
        // tracks and one break yields 2.
        final List<ISectionable> sectionItems = getSectionItems(header);
        return (int) Stream.of(sectionItems)
                .select(SegmentItem.class)
                .filterNot(SegmentItem::isSetBreak)
                .count();
    }

    /**
     * Creates an item decoration that spaces both list and grid items.
     */
    public static FlexibleItemDecoration createItemDecoration(final Context context)
    {
        // Different spacing for grid and list
        final FlexibleItemDecoration decor =
                new FlexibleItemDecoration(context) {
            // Runs for each child and decides, per grid segment, whether the decoration draws over
            // it before the library computes the offsets.
            @Override
            public void getItemOffsets(final Rect outRect,
                                       final View view,
                                       final RecyclerView parent,
                                       final RecyclerView.State state)
            {
                // The finally block makes the library offsets apply even on the early return for
                // views being removed.
                try {
                    final int position =
                            parent.getChildAdapterPosition(view);
                    if (position == RecyclerView.NO_POSITION) {
                        // View is being removed
                        return;
                    }

                    // Assumes the decoration is only attached to a RecyclerView whose adapter is a
                    // SegmentAdapter.
                    final SegmentAdapter adapter =
                            (SegmentAdapter) parent.getAdapter();
                    final int viewType = adapter.getItemViewType(position);
                    if (viewType == ItemKind.GRID_SEGMENT.ordinal()) {
                        final SegmentItem item = (SegmentItem)
                                adapter.getItem(position, SegmentItem.class);
                        // Headerless grid segments, as produced when the list has no set breaks,
                        // set mDrawOver; grid segments inside a section clear it. Other view types
                        // leave the field as it was.
                        mDrawOver = (item != null) && (item.getHeader() == null);
                    }
                } finally {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };

        // getDimension returns pixels, which are divided by density before being registered as the
        // offset for GRID_SEGMENT views. With density zero the division gives no usable number, so
        // that view type gets no offset.
        final Resources resources = context.getResources();
        final float density = resources.getDisplayMetrics().density;
        if (density != 0.0F) {
            decor.addItemViewType(ItemKind.GRID_SEGMENT.ordinal(), (int)
                    (resources.getDimension(R.dimen.margin_normal) / density));
        }
        // Also spaces the outer edges of the list, not only the gaps between items.
        decor.withEdge(true);
        return decor;
    }

    /**
     * Returns true only when the mode actually changed; new headers pick up the mode on the next
     * submitItems.
     */
    public boolean setGridMode(final boolean gridMode)
    {
        if (this.gridMode == gridMode) {
            return false;
        } else {
            this.gridMode = gridMode;
            return true;
        }
    }

    @Nullable
    public abstract Integer getRangeStart();

    @Nullable
    public abstract Integer getRangeEnd();

    /**
     * Builds an M3U stream URL for the segment at the given position.
     * @return {@code null} if the URL cannot be created
     */
    public HttpUrl createM3uFile(final int position)
    {
        final IFlexible item = getItem(position);
        if (!(item instanceof SegmentItem)) {
            return null;
        }
        final SegmentItem segment = (SegmentItem) item;
        if (segment.getStartOffset() == null) {
            // No duration, no URL
            return null;
        }

        final Integer startId = getRangeStart();
        final Integer endId = getRangeEnd();

        if (!ProviderBatchOps.hasBothIds(startId, endId)) {
            return null;
        }

        return ArchiveEpisodeLoader.archiveStreamBuilder(
                startId,
                endId,
                ArchiveEpisodeLoader.Format.M3U,
                segment.getStartOffset())
                .build();
    }

    /**
     * Creates a text share intent for the track at the given position.
     */
    @Nullable
    public Intent createShareIntent(final int position)
    {
        final IFlexible item = getItem(position);
        if (!(item instanceof SegmentItem)) {
            return null;
        }
        final SegmentItem segment = (SegmentItem) item;

        // Joins title, artist and album with newlines, skipping null or empty ones; for title "A",
        // an empty artist and album "B" the text is "A\nB".
        final String trackStr = TextUtils.join("\n",
                Stream.of(new CharSequence[] {
                                segment.getTitle(),
                                segment.getArtistName(),
                                segment.getAlbumName()
                        })
                        .filterNot(TextUtils::isEmpty)
                        .collect(Collectors.toList()));
        // Reached when all three fields are null or empty.
        if (trackStr.isEmpty()) {
            // Not enough information to create an intent
            return null;
        }

        return ArrayUtils.createIntent(
                Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, trackStr);
    }

    /**
     * Whether the adapter's items are in an ordered state.
     */
    public boolean isOrdered()
    {
        // True when ProviderBatchOps.hasOnlyFirstId accepts the current range;
        // PlaylistSegmentAdapter replaces this with its live flag.
        return ProviderBatchOps.hasOnlyFirstId(getRangeStart(), getRangeEnd());
    }

    /**
     * Attaches headers to the given items, optionally passes them through the stream collector,
     * and replaces the adapter data; a null list throws at once.
     */
    public void submitItems(final List<SegmentItem> segmentItems,
                            final boolean stickyHeaders,
                            final boolean dividers)
    {
        Objects.requireNonNull(segmentItems);

        // Headers are only created if there are segment breaks
        boolean hasBreaks = false;
        // A single set break anywhere turns on sectioning; without one, no header is set on any
        // item here.
        for (final SegmentItem item : segmentItems) {
            if (item.isSetBreak()) {
                hasBreaks = true;
                break;
            }
        }
        SubheaderItem currentHeader = null;

        if (hasBreaks) {
            // 1-based segment numbering; a new header starts after each
            // set break
            int segmentNumber = 1;
            final int scrimResId = getScrimResId();

            // Constraints for header dividers
            final Pair<Integer, Integer> modeConstraints = gridMode ?
                    Pair.create(R.id.guideline_start,
                            R.id.guideline_end) :
                    Pair.create(R.id.guideline_start_content, 0);
            final ItemKind headerType = gridMode ?
                    ItemKind.GRID_HEADER :
                    ItemKind.LIST_HEADER;

            // Example: track, break, track, track gives header 1 over the first track and the
            // break, and header 2 over the last two tracks. A trailing break creates no empty
            // header, because a new header is only made when another item follows.
            for (final SegmentItem item : segmentItems) {
                if (currentHeader == null) {
                    // Post-increment, so the first header gets number 1 and each later one the
                    // next number.
                    final int iHdr = segmentNumber++;
                    currentHeader = new SubheaderItem(iHdr,
                            dividers,
                            scrimResId,
                            0 /* extraHeaderHeight */,
                            gridMode
                                    ? R.id.guideline_start
                                    : R.id.guideline_start_content,
                            modeConstraints.first,
                            modeConstraints.second,
                            headerType);
                }
                // The break itself belongs to the section it ends.
                item.setHeader(currentHeader);

                if (item.isSetBreak()) {
                    // Conclude current header
                    currentHeader = null;
                }
            }
        }

        final List<IFlexible> appendItems;
        // Ordered path drives the collector from AppHelpers.toStreamCollector by hand. The
        // supplier creates the container and the accumulator takes each item in list order. The
        // finisher, if present, produces the result, which is treated as a Stream and narrowed to
        // IFlexible items in a read-only list.
        if (isOrdered()) {
            final Collector collector = AppHelpers.toStreamCollector();
            final Object container =
                    ((Collector) collector).supplier().get();
            for (final SegmentItem item : segmentItems) {
                ((Collector) collector).accumulator()
                        .accept(container, item);
            }
            final Function finisher =
                    ((Collector) collector).finisher();
            //noinspection unchecked
            appendItems = (List<IFlexible>) ((Stream) (finisher != null
                    ? finisher.apply(container)
                    : container))
                    .select(IFlexible.class)
                    .collect(Collectors.toUnmodifiableList());
        } else {
            // Unordered path keeps the submitted order and exposes the list as a read-only view.
            appendItems = Collections.unmodifiableList(segmentItems);
        }
        // The sticky flag given to submitItems is passed on to the data update.
        updateDataSet(appendItems, stickyHeaders);
    }

    /**
     * Returns scrim to use as the header background.
     */
    @DrawableRes
    public int getScrimResId()
    {
        // Subclasses may override this to give headers a different background.
        return R.drawable.ll_scrim_subheader;
    }

    /**
     * Payload values for partial rebinds; SegmentItem.updateViews refreshes only the matching
     * views when one of these is sent without Payload.CHANGE.
     */
    public enum PartialUpdate
    {
        /**
         * Update elapsed, remaining, and duration values.
         */
        PROGRESS_VALUES,

        /**
         * Update status tokens present.
         */
        STATUS_TOKENS
    }
}
