/*
 * Numbered section header for segment lists; SegmentAdapter.submitItems creates one for each run
 * of segments ending at a set break. Its number and kind drive equality and view type. bindText
 * shows the number as the title and, when the layout has a subtitle, the track count taken from
 * the adapter.
 */
package app.segments;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import app.util2.ViewUtils2;

import com.einzelcode.woofmoo.R;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;
import java.util.Objects;

import app.ui.headers.SubheaderItem.SubheaderViewHolder;

/**
 * {@link app.ui.headers.SubheaderItem} for displaying segments by number.
 */
public final class SubheaderItem extends app.ui.headers.SubheaderItem
{
    public final int segmentNumber;
    public final SegmentAdapter.ItemKind headerType;

    /**
     * Creates a flat header showing the given segment number.
     */
    public SubheaderItem(final int segmentNumber,
                         final boolean dividers,
                         @DrawableRes final int scrimResId,
                         final int extraHeight,
                         @IdRes final int topConstraintId,
                         @IdRes final int dividerStart,
                         @IdRes final int dividerEnd,
                         final SegmentAdapter.ItemKind headerType)
    {
        super(dividers, scrimResId, extraHeight);
        this.segmentNumber = segmentNumber;
        this.headerType = headerType;
        // Headers are not selectable, are shown, and start expanded so their section items stay
        // visible.
        this.mSelectable = false;
        this.mHidden = false;
        this.setExpanded(true);
        // Constraint and divider ids are stored in base-class fields: the top constraint and the
        // divider start and end.
        this.topConstraint = topConstraintId;
        this.dividerStart = dividerStart;
        this.dividerEnd = dividerEnd;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || SubheaderItem.class != o.getClass()) {
            return false;
        } else {
            final SubheaderItem that = (SubheaderItem) o;
            // Only number and kind are compared, so headers rebuilt by a later submitItems with
            // the same number and mode equal the old ones.
            return this.segmentNumber == that.segmentNumber
                    && this.headerType == that.headerType;
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(segmentNumber, headerType);
    }

    @Override
    public int getItemViewType()
    {
        // The GRID_HEADER or LIST_HEADER ordinal, matching the adapter's view types.
        return headerType.ordinal();
    }

    @Override
    public void bindText(
            final FlexibleAdapter<IFlexible> adapter,
            final SubheaderViewHolder holder,
            final int position,
            final List<Object> payloads)
    {
        final Context context = holder.titleView.getContext();
        // The adapter must be a SegmentAdapter, for this cast and for the track count.
        final SegmentAdapter segAdapter = (SegmentAdapter) adapter;

        final Resources resources = context.getResources();
        holder.titleView.setText(resources.getString(
                R.string.header_segment, segmentNumber));
        if (holder.subtitleView != null) {
            // Set breaks are not counted; zero gives null text, otherwise the plural string is
            // filled with the count, for example 3 tracks.
            final int trackCount = segAdapter.countTracks(this);
            ViewUtils2.setTextOrHide(holder.subtitleView, trackCount == 0
                    ? null
                    : resources.getQuantityString(R.plurals.count_tracks,
                            trackCount,
                            trackCount));
        }
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.item_subheader_simple_double;
    }

    @Override
    public boolean shouldNotifyChange(final IFlexible item)
    {
        // Always true, so each update rebinds the header and the track count shown stays current.
        return true;
    }
}
