/*
 * Date header that groups comments by day and shows a relative label for today and the next day,
 * or a formatted date otherwise. The label is computed on first bind from the current date and
 * then cached, so it is not recomputed if the day changes while the item lives. equals and
 * hashCode go by date, so two headers for the same day count as the same item.
 */
package app.comments;

import android.text.format.DateUtils;

import androidx.annotation.AttrRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.einzelcode.woofmoo.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.LocalDate;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.ZoneId;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

/** Subheader item that displays a date header of its comments. */
public final class SubheaderItem extends app.ui.headers.SubheaderItem
{
    @Nullable public CharSequence cachedLabel;
    @NonNull public final LocalDate date;

    public SubheaderItem(final boolean text, @NonNull final LocalDate date,
                         @AttrRes final int primaryTextColor,
                         @AttrRes final int backgroundColor)
    {
        super(text, primaryTextColor, backgroundColor);

        this.date = date;
        // Headers start expanded so their comments show.
        this.setExpanded(true);

        // The title and the divider both align to the content start guideline.
        this.topConstraint = R.id.guideline_start_content;
        this.dividerStart = topConstraint;
    }

    @Override
    public boolean equals(@Nullable final Object o)
    {
        if (super.equals(o)) return true;
        if (o == null || SubheaderItem.class != o.getClass()) return false;
        var that = (SubheaderItem) o;
        return this.date.equals(that.date);
    }

    @Override
    public int hashCode() { return this.date.hashCode(); }

    @Override
    public boolean shouldNotifyChange(@NonNull IFlexible other)
    {
        this.equals(other);
        return true;
    }

    @Override
    public void bindText(@NonNull final FlexibleAdapter adapter,
                         @NonNull final SubheaderViewHolder holder,
                         final int position,
                         @NonNull final List payloads)
    {
        final var ctx = holder.titleView.getContext();
        final var model = (CommentsModel) adapter; // If this cast fails, fix the model.
        final var textView = holder.titleView;
        if (this.cachedLabel == null) {
            final var today = LocalDate.now();

            if (this.date.equals(today)) {
                // Equal start and reference times give a zero span at day resolution.
                this.cachedLabel = DateUtils.getRelativeTimeSpanString(0L, 0L,
                        DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY);
            } else if (this.date.equals(today.plusDays(1))) {
                // A time one day ahead of the reference gives the relative label for the next day.
                this.cachedLabel = DateUtils.getRelativeTimeSpanString(TimeUnit.DAYS.toMillis(1), 0L,
                        DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY);
            } else {
                // Other dates use the start of that day in the system zone; a date from last week,
                // for example, shows as a plain date.
                long millis = ZonedDateTime.of(this.date.atStartOfDay(), ZoneId.systemDefault()).toInstant().toEpochMilli();
                this.cachedLabel = DateUtils.formatDateTime(ctx, millis, DateUtils.FORMAT_SHOW_DATE);
            }
        }

        textView.setText(this.cachedLabel);
    }

    @Override
    @LayoutRes
    public int getLayoutRes() { return R.layout.item_subheader_simple_single; }
}
