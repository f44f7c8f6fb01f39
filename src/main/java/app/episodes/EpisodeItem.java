/*
 * Base row for an episode list: it holds a local date-time and binds it into an oval date badge
 * that shows the day of month, with the long localized date as its accessibility description. Both
 * texts are formatted on the first bind and cached on the item. The badge colours come from a key
 * built from the day and hour. Subclasses extend binding and view-holder creation through the
 * typed overloads. Equality rests on the runtime class and the date alone.
 */
package app.episodes;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.ColorUtils;
import app.util2.ViewUtils;

import com.einzelcode.woofmoo.R;

import org.threeten.bp.ZonedDateTime;

import org.threeten.bp.format.FormatStyle;

import java.util.List;
import java.util.Objects;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public abstract class EpisodeItem extends AbstractSectionableItem {

	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("d");
	public static final DateTimeFormatter LONG_DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);

	public static final class EpisodeViewHolder extends FlexibleViewHolder {

		public final TextView dateView;
		public final LinearLayout statusTokensView;
		public final ImageView completedView;

		private EpisodeViewHolder(final View view, final FlexibleAdapter<IFlexible> adapter) {
			// requireViewById throws when a view is missing, so item_episode must contain the
			// date, status_tokens and completed ids.
			super(view, adapter, false);
			this.dateView = ViewCompat.requireViewById(view, R.id.date);
			this.statusTokensView = ViewCompat.requireViewById(view, R.id.status_tokens);
			this.completedView = ViewCompat.requireViewById(view, R.id.completed);
		}
	}

	public final LocalDateTime date;
	/**
	 * Filled on the first bind and kept, so later binds skip formatting.
	 */
	public String dateText;
	public String contentDescriptionText;

	public EpisodeItem(final DateHeaderItem header, final Instant pubDate) {
		super(header);
		// The date is fixed at construction in the zone returned by ZoneId.systemDefault().
		this.date = ZonedDateTime.ofInstant(pubDate, ZoneId.systemDefault()).toLocalDateTime();
	}

	@Override public boolean equals(final Object another) {
		if (this == another) return true;
		// Items of different subclasses never compare equal, even when their dates match.
		if (another == null || this.getClass() != another.getClass()) return false;
		final EpisodeItem otherItem = (EpisodeItem) another;
		return Objects.equals(this.date, otherItem.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.date);
	}

	/**
	 * Gives hours since the start of the month: the 3rd at 14:00 yields (3 - 1) * 24 + 14 = 62.
	 * Month and year are ignored, so the same day and hour in two months give the same key.
	 */
	public static Object hourOfYear(final LocalDateTime date) { return (date.toLocalDate().getDayOfMonth() - 1) * 24 + date.toLocalTime().getHour(); }

	@Override
	public int getLayoutRes() {
		return R.layout.item_episode;
	}

	@Override
	public void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
		// Casts the raw holder so that the typed overload, which subclasses override, does the
		// binding.
		this.bindViewHolder(adapter, (EpisodeViewHolder) holder, position, payloads);
	}

	public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, final EpisodeViewHolder holder, final int position, final List<Object> payloads) {
		if (this.dateText == null) this.dateText = DATE_FORMAT.format(this.date);
		holder.dateView.setText(this.dateText);
		if (this.contentDescriptionText == null) this.contentDescriptionText = LONG_DATE_FORMAT.format(this.date);
		holder.dateView.setContentDescription(this.contentDescriptionText);
		final Object key = hourOfYear(this.date);
		// One key drives both the light background tint and the primary text colour.
		final ColorStateList color = ColorStateList.valueOf(ColorUtils.colorForKey(key, ColorUtils.Palette.LIGHT));
		holder.dateView.setBackgroundTintList(color);
		holder.dateView.setTextColor(ColorUtils.colorForKey(key, ColorUtils.Palette.PRIMARY));
	}

	public EpisodeViewHolder createViewHolder(final View itemView, final FlexibleAdapter adapter) {
		final boolean episodeList = adapter instanceof EpisodeListModel;
		final EpisodeViewHolder vh = new EpisodeViewHolder(itemView, adapter);
		// Clips the date badge to an oval outline.
		vh.dateView.setOutlineProvider(new ViewUtils.OvalOutlineProvider());
		return vh;
	}

	@Override
	public boolean shouldNotifyChange(final IFlexible item) {
		return false;
	}
}
