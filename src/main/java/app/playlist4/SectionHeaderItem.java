/*
 * Sticky section header for one playlist, identified by headerId and laid out against the
 * content-start guideline. Headers with the same headerId are equal and hash alike, so headers
 * rebuilt from a new cursor compare equal to the old ones. The header fails every filter
 * constraint and shows its title in capitals.
 */
package app.playlist4;

import android.view.View;

import app.ui.headers.SubheaderItem;

import com.einzelcode.woofmoo.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import eu.davidea.flexibleadapter.items.IFilterable;

public final class SectionHeaderItem extends SubheaderItem implements IFilterable<String> {
    
    public final long headerId;
    
    public SectionHeaderItem(boolean expanded, long id, final CharSequence title) {
        super(expanded, R.drawable.ll_scrim_subheader, 0);
        this.headerId = id;
        this.title = title;
        this.topConstraint = R.id.guideline_start_content;
        this.dividerStart = R.id.guideline_start_content;
        this.setExpanded(true);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (super.equals(o)) {
            return true;
        }
        return null != o && SectionHeaderItem.class == o.getClass() && this.headerId == ((SectionHeaderItem) o).headerId;
    }
    
    @Override
    public int hashCode() {
        // The int cast keeps the low 32 bits of headerId, so ids 1 and 4294967297 hash alike;
        // equals still tells them apart.
        return (int) (this.headerId & 0xFFFFFFFF);
    }
    
    @Override
    public boolean filter(final String constraint) {
        // Returning false for every constraint leaves headers out of any filtered result.
        return false;
    }
    
    @Override
    public SubheaderViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        final SubheaderViewHolder holder = super.createHolder(view, adapter);
        holder.titleView.setAllCaps(true);
        return holder;
    }
    
}
