package app.ui.headers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import je.c_2;
import je.f_2;

import app.util2.ViewUtils2;

import m0.n_2;

import me.b_2;

import v1.u_2;

import util.function.i_2;
import util.function.z_2;

import z1.a0_2;

public class SubheaderItem extends b_2 {
	@Override
	public boolean equals(Object o) { return this == o; }
	
	@Override
	public int j() {
		return d();
	}
	
	@Override
	public RecyclerView.ViewHolder l(View view, c_2 adapter) {
		return createHolder(view, adapter);
	}
	
	@Override
	public void t(c_2 adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
		SubheaderViewHolder vh = (SubheaderViewHolder) holder;
		
		// An empty payload list or f_2.CHANGE means a full bind; STICKY alone only updates the
		// divider and background level.
		final boolean full = payloads.isEmpty() || payloads.contains(f_2.CHANGE);
		if(full || payloads.contains(StickyHeaderAdapter.RefreshPayload.STICKY)) {
			// background level 1 marks the item at the adapter's current R position
			final int level = (adapter.R() && Math.max(0, adapter.R() ? adapter.R.f : -1) == position) ? 1 : 0;
			// With 3 items from n0(), the divider can show from position 3 on; with none, at every
			// position except 0.
			final int numItems = adapter.n0().size();
			
			// the divider only shows on expanded headers outside the marked position
			boolean activated = expanded
										&& level == 0 && (
									numItems == 0
											? position > 0
											: position >= numItems
							);
			
			vh.dividerView.setVisibility(activated ? View.VISIBLE : View.GONE);
			
			u_2 views = u_2.l0(new View[]{vh.D(), vh.titleView, vh.subtitleView}).z0();
			i_2 getBackground = (i_2<View, Drawable>) View::getBackground;
			Iterator backgrounds = new z1.u_2<>(new a0_2<>(views.b, getBackground), new z_2());
			while(backgrounds.hasNext()) {
				((Drawable) backgrounds.next()).setLevel(level);
			}
		}
		
		if(full) {
			int topCon = topConstraint;
			int divStart = dividerStart, divEnd = dividerEnd;
			
			w.b_2 set = new w.b_2();
			ConstraintLayout layout = (ConstraintLayout) vh.D();
			set.d(layout);
			// anchor the start of the title to the start of topConstraint
			set.f(
					android.R.id.text1, 6,
					topCon, 6
			);
			
			set.m(android.R.id.text1, 0f);
			// the divider spans from the start of dividerStart to the end of dividerEnd
			set.f(
					R.id.divider, 6, divStart, 6);
			set.f(
					R.id.divider, 7, divEnd, 7);
			set.b(layout);
			layout.setConstraintSet(null);
			
			int lines = maxLines;
			u_2 texts = u_2.l0(new TextView[]{vh.titleView, vh.subtitleView}).z0();
			while(texts.b.hasNext()) {
				((TextView) texts.b.next()).setMaxLines(lines);
			}
			
			// Texts are bound only on a full bind, so a STICKY refresh keeps the current texts.
			bindText(adapter, vh, position, payloads);
		}
	}
	
	/**
	 * equals is identity, but the hash follows mutable fields, so changing title or expanded
	 * changes hashCode.
	 */
	@Override public int hashCode() {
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
	public int d() {
		// A non-null subtitle selects the two-line layout.
		return subtitle == null
				? R.layout.item_subheader_simple_single
				: R.layout.item_subheader_simple_double;
	}
	
	public SubheaderViewHolder createHolder(View view, c_2 adapter) {
		SubheaderViewHolder holder = new SubheaderViewHolder(view, adapter, enabled);
		holder.D().setBackgroundResource(backgroundRes);
		u_2 texts = u_2.l0(new TextView[]{holder.titleView, holder.subtitleView}).z0();
		while(texts.b.hasNext()) {
			((TextView) texts.b.next()).setBackgroundResource(textBackgroundRes);
		}
		return holder;
	}
	
	public void bindText(
			c_2<me.f_2> adapter, SubheaderViewHolder holder,
			int position, List<Object> payloads) {
		ViewUtils2.setTextOrHide(holder.titleView, title);
		
		TextView tv = holder.subtitleView;
		if(tv != null) {
			ViewUtils2.setTextOrHide(tv, subtitle);
			tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	/**
	 * Returns the previous value when the state changed, and null when it was already as
	 * requested.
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
	public boolean i(me.f_2 item) {
		return true;
	}
	
	public static class SubheaderViewHolder extends oe.c_2 {
		public final TextView titleView;
		public final View dividerView;
		public final TextView subtitleView;
		
		public SubheaderViewHolder(
				View view, c_2 adapter,
				boolean stickyHeader) {
			super(view, adapter, stickyHeader);
			
			titleView = (TextView) n_2.o(view, android.R.id.text1);
			dividerView = n_2.o(view, R.id.divider);
			// findViewById returns null when the layout has no text2; bindText checks for that.
			subtitleView = (TextView) view.findViewById(android.R.id.text2);
		}
	}
	
	public final int backgroundRes, textBackgroundRes;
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
