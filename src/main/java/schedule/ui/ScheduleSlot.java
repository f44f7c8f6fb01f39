/*
 * A collapsible day subheader in the schedule list. It formats its date with the device locale and
 * time zone.
 */
package schedule.ui;

import android.content.Context;
import android.text.format.DateUtils;

import com.einzelcode.woofmoo.R;

import java.util.List;

import app.ui.headers.SubheaderItem;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * The subheader above the slots of one day. Equality and hash follow the day alone, so the slots
 * of a day share one header.
 */
public final class ScheduleSlot extends SubheaderItem {
  /** The day, in the device time zone. */
  public final LocalDate key;
  
  public ScheduleSlot(LocalDate key) {
    // The header starts expanded so the slots grouped under it are visible when the list first
    // appears.
    super(true, R.drawable.ll_scrim_subheader, 0);
    this.key = key;
    setExpanded(true);
  }
  
  @Override
  public void bindText(
      FlexibleAdapter<IFlexible> adapter, SubheaderViewHolder holder,
      int position, List<Object> payloads) {
    Context context = holder.titleView.getContext();
    // The day's start in the device zone gives the instant to format. On a day that begins in a
    // daylight-saving gap, atStartOfDay picks the first valid time, so the date shown does not
    // change.
    long millis = key.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    holder.titleView.setText(DateUtils.formatDateTime(context, millis,
        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
  }
  
  @Override
  public boolean equals(Object o) {
    // The class check makes equality symmetric, and comparing only key lets a new header for the
    // same day replace or match an old one in the adapter.
    return this == o || (o != null && getClass() == o.getClass()
        && key.equals(((ScheduleSlot) o).key));
  }
  
  @Override
  public int hashCode() {
    // Kept in step with equals so that equal headers hash alike.
    return key.hashCode();
  }
}
