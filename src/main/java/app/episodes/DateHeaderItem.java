package app.episodes;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.List;

import app.ui.headers.SubheaderItem;

public final class DateHeaderItem extends SubheaderItem {
    /**
     * The pattern is a standalone full month name followed by the year.
     */
    public static final lf.c_2 DATE_FORMAT = lf.c_2.d("LLLL y");

    public final jf.n_2 date;
    public String headerText;

    public DateHeaderItem(jf.n_2 date, boolean selectable) {
        super(selectable, R.drawable.ll_scrim_subheader, 0);
        this.date = date;
        y(true);
        dividerStart = R.id.guideline_start;
        dividerEnd   = R.id.guideline_end;
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o))
            return true;
        if (o == null || DateHeaderItem.class != o.getClass())
            return false;

        final var that = (DateHeaderItem) o;
        // Two headers for the same date are equal, which matches hashCode using only date.
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public boolean i(me.f_2 filter) {
        // Always false, because the instanceof test is ANDed with false.
        return filter instanceof DateHeaderItem && false;
    }

    @Override
    public int j() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder l(View view, je.c_2 adapter) {
        assert adapter instanceof EpisodeListModel;
        return super.createHolder(view, adapter);
    }

    @Override
    public SubheaderItem.SubheaderViewHolder createHolder(View view, je.c_2 adapter) {
        assert adapter instanceof EpisodeListModel;
        return super.createHolder(view, adapter);
    }

    @Override
    public void x(je.c_2 adapter, SubheaderItem.SubheaderViewHolder holder, int position, List payloads) {
        final TextView titleView = holder.titleView;
        // The text is formatted on the first bind and cached. Later binds reuse headerText.
        titleView.setText(headerText != null ?
                headerText :
                (headerText = DATE_FORMAT.a(date)));
    }
}
