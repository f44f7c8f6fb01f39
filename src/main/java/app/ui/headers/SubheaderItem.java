/*
 * Header item for a FlexibleAdapter list, with a title, an optional subtitle and a divider, laid
 * out in a ConstraintLayout. createHolder sets the backgrounds once per holder. bindViewHolder
 * updates the divider and the background drawable level on full or STICKY binds. On full binds it
 * also rewires constraints, sets maxLines and finally calls bindText, which subclasses override to
 * supply their own titles. getLayoutRes picks a one- or two-line layout by whether subtitle is
 * set.
 */
package app.ui.headers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;

import app.util2.ViewUtils2;

import androidx.core.view.ViewCompat;

import eu.davidea.flexibleadapter.items.AbstractHeaderItem;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjFilter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public class SubheaderItem extends AbstractHeaderItem {
	@Override
	public boolean equals(Object o) { return this == o; }
	
	@Override
	public int getItemViewType() {
		return getLayoutRes();
	}
	
	@Override
	public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
		return createHolder(view, adapter);
	}
	
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		SubheaderViewHolder vh = (SubheaderViewHolder) holder;
		
		// An empty payload list or Payload.CHANGE means a full bind; STICKY alone only updates the
		// divider and background level.
		final boolean full = payloads.isEmpty() || payloads.contains(Payload.CHANGE);
		// STICKY payloads come from StickyRefreshTask. Math.max maps a sticky position of -1 to 0,
		// so with sticky headers on and none sticky yet, the item at position 0 gets level 1.
		if(full || payloads.contains(StickyHeaderAdapter.RefreshPayload.STICKY)) {
			// background level 1 marks the item at the adapter's current sticky position
			final int level = (adapter.areHeadersSticky() && Math.max(0, adapter.getStickyPosition()) == position) ? 1 : 0;
			// With 3 items from getScrollableHeaders(), the divider can show from position 3 on; with none, at every
			// position except 0.
			final int numItems = adapter.getScrollableHeaders().size();
			
			// the divider only shows on expanded headers outside the marked position
			boolean activated = expanded
										&& level == 0 && (
									numItems == 0
											? position > 0
											: position >= numItems
							);
			
			vh.dividerView.setVisibility(activated ? View.VISIBLE : View.GONE);
			
			// Views without a background are skipped; every remaining drawable gets the same
			// level, so the three backgrounds switch together.
			Stream views = Stream.of(new View[]{vh.getContentView(), vh.titleView, vh.subtitleView}).withoutNulls();
			Function getBackground = (Function<View, Drawable>) View::getBackground;
			Iterator backgrounds = new ObjFilter<>(new ObjMap<>(views.iterator(), getBackground), Predicate.Util.notNull());
			while(backgrounds.hasNext()) {
				((Drawable) backgrounds.next()).setLevel(level);
			}
		}
		
		if(full) {
			int topCon = topConstraint;
			int divStart = dividerStart, divEnd = dividerEnd;
			
			// The layout's current constraints are cloned first so applying the set changes only
			// the title start and the divider ends.
			ConstraintSet set = new ConstraintSet();
			ConstraintLayout layout = (ConstraintLayout) vh.getContentView();
			set.clone(layout);
			// anchor the start of the title to the start of topConstraint
			set.connect(
					android.R.id.text1, 6,
					topCon, 6
			);
			
			// Bias 0 pushes the title fully toward its start side.
			set.setHorizontalBias(android.R.id.text1, 0f);
			// the divider spans from the start of dividerStart to the end of dividerEnd
			set.connect(
					R.id.divider, 6, divStart, 6);
			// Side 7 is ConstraintSet.END, as side 6 is ConstraintSet.START in the connects above.
			set.connect(
					R.id.divider, 7, divEnd, 7);
			set.applyTo(layout);
			layout.setConstraintSet(null);
			
			int lines = maxLines;
			Stream texts = Stream.of(new TextView[]{vh.titleView, vh.subtitleView}).withoutNulls();
			while(texts.iterator().hasNext()) {
				((TextView) texts.iterator().next()).setMaxLines(lines);
			}
			
			// bindText runs last, after constraints and maxLines, and only on full binds.
			bindText(adapter, vh, position, payloads);
		}
	}
	
	@Override public int hashCode() {
		// The nulls, 0f and zeros are fixed slots, so only enabled, the texts, the constraint ids,
		// expanded, maxLines and the two background ids affect the hash.
		return Objects.hash(
				enabled, null,
				title, subtitle,
				topConstraint,
				dividerStart,
				dividerEnd,
				0f,
				expanded, maxLines,
				0, 0,
				textBackgroundRes,
				backgroundRes,
				null
		);
	}
	
	@Override
	public int getLayoutRes() {
		// A null subtitle selects the single-line layout; the holder reads text2 with findViewById
		// so a layout without it still binds.
		return subtitle == null
				? R.layout.item_subheader_simple_single
				: R.layout.item_subheader_simple_double;
	}
	
	public SubheaderViewHolder createHolder(View view, FlexibleAdapter adapter) {
		// enabled is passed as FlexibleViewHolder's stickyHeader flag.
		SubheaderViewHolder holder = new SubheaderViewHolder(view, adapter, enabled);
		// Backgrounds are set once per holder here, not on every bind; bindViewHolder only changes
		// their drawable level.
		holder.getContentView().setBackgroundResource(backgroundRes);
		Stream texts = Stream.of(new TextView[]{holder.titleView, holder.subtitleView}).withoutNulls();
		while(texts.iterator().hasNext()) {
			((TextView) texts.iterator().next()).setBackgroundResource(textBackgroundRes);
		}
		return holder;
	}
	
	public void bindText(
			FlexibleAdapter<IFlexible> adapter, SubheaderViewHolder holder,
			int position, List<Object> payloads) {
		ViewUtils2.setTextOrHide(holder.titleView, title);
		
		TextView tv = holder.subtitleView;
		if(tv != null) {
			ViewUtils2.setTextOrHide(tv, subtitle);
			// Removes all four compound drawables from the subtitle on each text bind.
			tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	/**
	 * Returns the previous state when expand changes it, e.g. false after expanding a collapsed
	 * item, and null when nothing changes.
	 */
	public Boolean setExpanded(boolean expand) {
		boolean old = this.expanded;
		if(expand != old) {
			this.expanded = expand;
			return old;
		}
		return null;
	}
	
	@Override
	public boolean shouldNotifyChange(IFlexible item) {
		return true;
	}
	
	public static class SubheaderViewHolder extends FlexibleViewHolder {
		public final TextView titleView;
		public final View dividerView;
		public final TextView subtitleView;
		
		public SubheaderViewHolder(
				View view, FlexibleAdapter adapter,
				boolean stickyHeader) {
			super(view, adapter, stickyHeader);
			
			// text1 and the divider must exist or requireViewById throws; text2 is optional and
			// may be null.
			titleView = (TextView) ViewCompat.requireViewById(view, android.R.id.text1);
			dividerView = ViewCompat.requireViewById(view, R.id.divider);
			subtitleView = (TextView) view.findViewById(android.R.id.text2);
		}
	}
	
	public final int backgroundRes, textBackgroundRes;
	/**
	 * Ids of the views that the title start and the divider ends attach to in bindViewHolder;
	 * topConstraint defaults to the start guideline.
	 */
	public int topConstraint = R.id.guideline_start, dividerStart = 0, dividerEnd = 0;
	/**
	 * passed on to the {@link SubheaderViewHolder}
	 */
	public final boolean enabled;
	/**
	 * determines whether the divider may be shown
	 */
	public boolean expanded = false;
	public CharSequence title, subtitle;
	/**
	 * defines how many lines to display on the header texts
	 */
	public int maxLines = 1;
	
	public SubheaderItem(boolean enabled, @DrawableRes int background, @DrawableRes int textBackground) {
		this.enabled = enabled;
		backgroundRes = background;
		textBackgroundRes = textBackground;
	}
}
