/*
 * Subheader for an alphabetical section, labeled by one upper-cased code point. The digit and
 * unknown sections get their own titles. Items compare and hash by that code point, so items built
 * for 'a' and 'A' are equal.
 */
package app.ui.headers;

import android.content.Context;

import com.einzelcode.woofmoo.R;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import eu.davidea.flexibleadapter.items.IFlexible;

public final class CharacterSubheaderItem extends SubheaderItem {
	@Override
	public int getItemViewType() {
		// A non-null layoutOverride replaces the layout chosen by getLayoutRes().
		return layoutOverride == null ? getLayoutRes() : layoutOverride;
	}
	
	@Override
	public void bindText(
			FlexibleAdapter<IFlexible> adapter, SubheaderViewHolder holder,
			int position, List<Object> payloads) {
		Context ctx = holder.titleView.getContext();
		// the highest code point stands for an unknown initial
		CharSequence title = codePoint == Character.MAX_CODE_POINT
				? ctx.getText(R.string.title_unknown)
				: codePoint == DIGIT_CODE_POINT
				? ctx.getText(R.string.title_section_beginning_with_digit)
				: String.valueOf(Character.toChars(codePoint));
		holder.titleView.setText(title);
	}
	
	/**
	 * Returning false means an equal replacement item is not reported as changed, so its header is
	 * not rebound.
	 */
	@Override
	public boolean shouldNotifyChange(IFlexible item) { return false; }
	
	@Override
	public boolean equals(Object o) {
		return super.equals(o) || (o != null && getClass() == o.getClass()
				   && codePoint == ((CharacterSubheaderItem) o).codePoint);
	}
	
	@Override
	public int hashCode() { return codePoint; }
	
	public final int codePoint;
	public final Integer layoutOverride;
	
	/**
	 * Code point of the digit '0', which selects the digit-section title in bindText.
	 */
	public static final int DIGIT_CODE_POINT = Character.codePointAt(new char[]{ Character.forDigit(0, 10) }, 0);
	
	public CharacterSubheaderItem(boolean enabled, int codePoint, Integer layoutOverride) {
		// Uses the scrim drawable as the item background and 0 for the text background.
		super(enabled, R.drawable.ll_scrim_subheader, 0);
		
		// Upper-casing maps 'b' and 'B' to the same section, keeping equals and hashCode
		// consistent for both.
		this.codePoint = Character.toUpperCase(codePoint);
		this.layoutOverride = layoutOverride;
		this.mHidden = false;
		// Marking the item expanded lets SubheaderItem show its divider outside the sticky
		// position.
		setExpanded(true);
	}
}
