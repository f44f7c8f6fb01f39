/*
 * A month header for the episode list: it holds one YearMonth, matches and hashes by that month
 * alone, and shows it in the subheader title as month name plus year, formatting once and caching
 * the string for later binds.
 */
package app.episodes;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.List;

import app.ui.headers.SubheaderItem;
import org.threeten.bp.YearMonth;
import org.threeten.bp.format.DateTimeFormatter;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class DateHeaderItem extends SubheaderItem {
    /**
     * LLLL is the full standalone month name and y the year, formatted with the default locale.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("LLLL y");

    public final YearMonth date;
    public String headerText;

    public DateHeaderItem(YearMonth date, boolean selectable) {
        super(selectable, R.drawable.ll_scrim_subheader, 0);
        this.date = date;
        setSelectable(true);
        dividerStart = R.id.guideline_start;
        dividerEnd   = R.id.guideline_end;
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o))
            return true;
        // The exact class check means a subclass instance is only equal when super.equals already
        // said so.
        if (o == null || DateHeaderItem.class != o.getClass())
            return false;

        final var that = (DateHeaderItem) o;
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
        // Uses only date, the field equals compares, so headers for the same month hash alike.
        return date.hashCode();
    }

    @Override
    public boolean shouldNotifyChange(IFlexible filter) {
        return filter instanceof DateHeaderItem && false;
    }

    @Override
    public int getItemViewType() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        assert adapter instanceof EpisodeListModel;
        return super.createHolder(view, adapter);
    }

    @Override
    public SubheaderItem.SubheaderViewHolder createHolder(View view, FlexibleAdapter adapter) {
        assert adapter instanceof EpisodeListModel;
        return super.createHolder(view, adapter);
    }

    @Override
    public void bindText(FlexibleAdapter adapter, SubheaderItem.SubheaderViewHolder holder, int position, List payloads) {
        final TextView titleView = holder.titleView;
        // The first bind formats and stores headerText and later binds reuse it; date is final, so
        // the cache cannot go stale.
        titleView.setText(headerText != null ?
                headerText :
                (headerText = DATE_FORMAT.format(date)));
    }
}
