/*
 * Segment adapter whose range bounds, live flag and favorite map are public fields set by its
 * owner. SegmentAdapter reads the bounds when building M3U URLs. isOrdered returns the live flag,
 * which decides how submitItems collects items. TrackSegmentItem reads liveMode and favoriteIds
 * while binding.
 */
package app.segments;

import android.content.Context;
import android.util.ArrayMap;

import androidx.annotation.Nullable;

import app.feed2.SegmentsParser;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

public final class PlaylistSegmentAdapter extends SegmentAdapter
{
    public PlaylistSegmentAdapter(final List<IFlexible> items,
                                  final Object listener,
                                  final Context context,
                                  final boolean editable)
    {
        // Starts with no items and without sticky headers; content arrives later through
        // submitItems.
        super(null, listener, false, context);
        this.editable = editable;
    }

    public ArrayMap<SegmentsParser.Segment, Long> favoriteIds = new ArrayMap<>();
    public final boolean editable;
    public Integer rangeStart;
    public Integer rangeEnd;
    public boolean liveMode;

    @Nullable
    @Override
    public Integer getRangeStart()
    {
        return rangeStart;
    }

    @Nullable
    @Override
    public Integer getRangeEnd()
    {
        return rangeEnd;
    }

    @Override
    public boolean isOrdered()
    {
        return liveMode;
    }
}
