package app.episodes;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.ColorUtils;
import app.util2.ViewUtils;

import com.einzelcode.woofmoo.R;

import jf.s_2;

import lf.j_2;

import java.util.List;
import java.util.Objects;

/**
 * Base episode row. Equality and hash use only date and the exact class, so subclasses must add
 * their own fields.
 */
public abstract class EpisodeItem extends me.c_2 {

	public static final lf.c_2 DATE_FORMAT = lf.c_2.d("d");
	public static final lf.c_2 LONG_DATE_FORMAT = lf.c_2.b(j_2.LONG);

	public static final class EpisodeViewHolder extends oe.c_2 {

		public final TextView dateView;
		public final LinearLayout statusTokensView;
		public final ImageView completedView;

		private EpisodeViewHolder(final View view, final je.c_2<me.f_2> adapter) {
			super(view, adapter, false);
			this.dateView = m0.n_2.o(view, R.id.date);
			this.statusTokensView = m0.n_2.o(view, R.id.status_tokens);
			this.completedView = m0.n_2.o(view, R.id.completed);
		}
	}

	public final jf.e_2 date;
	public String dateText;
	public String contentDescriptionText;

	public EpisodeItem(final DateHeaderItem header, final jf.c_2 pubDate) {
		super(header);
		// The date is fixed at construction in the zone returned by jf.p_2.v().
		this.date = s_2.I(pubDate, jf.p_2.v()).b;
	}

	@Override public boolean equals(final Object another) {
		if (this == another) return true;
		if (another == null || this.getClass() != another.getClass()) return false;
		final EpisodeItem otherItem = (EpisodeItem) another;
		return Objects.equals(this.date, otherItem.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.date);
	}

	/**
	 * Colour key computed as (d - 1) * 24 + b. For example, d = 3 and b = 14 give 62, so rows one
	 * hour apart get different keys. The result is boxed because colorForKey takes an Object.
	 */
	public static Object hourOfYear(final jf.e_2 date) { return (date.b.d - 1) * 24 + date.c.b; }

	@Override
	public int d() {
		return R.layout.item_episode;
	}

	@Override
	public RecyclerView.e0_2 l(final View view, final je.c_2 adapter) {
		return this.createViewHolder(view, adapter);
	}

	@Override
	public void t(final je.c_2 adapter, final RecyclerView.e0_2 holder, final int position, final List payloads) {
		this.bindViewHolder(adapter, (EpisodeViewHolder) holder, position, payloads);
	}

	public void bindViewHolder(final je.c_2<me.f_2> adapter, final EpisodeViewHolder holder, final int position, final List<Object> payloads) {
		// Both texts are formatted on the first bind and then reused; date is final, so the cached
		// strings stay valid.
		if (this.dateText == null) this.dateText = DATE_FORMAT.a(this.date);
		holder.dateView.setText(this.dateText);
		if (this.contentDescriptionText == null) this.contentDescriptionText = LONG_DATE_FORMAT.a(this.date);
		holder.dateView.setContentDescription(this.contentDescriptionText);
		// Using one key for both tint and text colour keeps the two colours from the same palette
		// entry.
		final Object key = hourOfYear(this.date);
		final ColorStateList color = ColorStateList.valueOf(ColorUtils.colorForKey(key, ColorUtils.Palette.LIGHT));
		holder.dateView.setBackgroundTintList(color);
		holder.dateView.setTextColor(ColorUtils.colorForKey(key, ColorUtils.Palette.PRIMARY));
	}

	public EpisodeViewHolder createViewHolder(final View itemView, final je.c_2<me.f_2> adapter) {
		final boolean episodeList = adapter instanceof EpisodeListModel;
		final EpisodeViewHolder vh = new EpisodeViewHolder(itemView, adapter);
		// The oval outline makes the tinted date background round.
		vh.dateView.setOutlineProvider(new ViewUtils.OvalOutlineProvider());
		return vh;
	}

	@Override
	public boolean i(final me.f_2 item) {
		return false;
	}
}
