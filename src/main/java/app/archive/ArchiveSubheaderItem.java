/*
 * A section header that shows the section's title and, when the layout has a subtitle view, the
 * locale-formatted count of the section's items with the section's icon tinted to the text color.
 * Its view type is the section ordinal, which ArchiveShowItem.getSection and HistoryFilter turn
 * back into a Section, and equality rests on the section alone.
 */
package app.archive;

import com.einzelcode.woofmoo.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Objects;

import app.util2.ViewUtils2;
import app.ui.headers.SubheaderItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

 public final
class ArchiveSubheaderItem extends SubheaderItem {

    /**
     * One default-locale formatter shared by all headers; for example 1234 items show as "1,234"
     * in an English locale.
     */
    public static final
    NumberFormat COUNT_FORMAT = NumberFormat.getNumberInstance();

    
    public EpisodeAdapter.Section section;

    public ArchiveSubheaderItem(boolean autoExpand, EpisodeAdapter.Section section) {
        super(autoExpand, R.drawable.ll_scrim_subheader, 0);
        this.section = section;

        topConstraint = R.id.guideline_start_content;
        dividerStart = R.id.guideline_start_content;

        setSelectable(false);
        setExpanded(true);
    }

    

    @Override
    public
    int getItemViewType() {
        // Must stay the section ordinal, because readers index Section.values() with it.
        return section.ordinal();
    }

    @Override
    public
    int getLayoutRes() {
        return R.layout.item_subheader_simple_double;
    }

    @Override
    public
    boolean shouldNotifyChange( IFlexible item) {
        
        return false; 
    }

    @Override
    public
    void bindText(FlexibleAdapter adapter, SubheaderViewHolder holder, int position, List payloads) {
        final EpisodeAdapter archive = (EpisodeAdapter) adapter;
        final SubheaderViewHolder vh = holder;

        vh.titleView.setText(section.titleRes);

        if (vh.subtitleView != null) {
            // The subtitle is the count of what archive.getSectionItems returns for this header, formatted for
            // the locale.
            final List<?> itemsInSection = archive.getSectionItems(ArchiveSubheaderItem.this);
            vh.subtitleView.setText(COUNT_FORMAT.format(itemsInSection.size()));
            // An iconRes of 0 removes the end drawable, and the tint below is then skipped.
            vh.subtitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, section.iconRes, 0);

            if (section.iconRes != 0) {
                
                ViewUtils2.tintCompoundDrawables(vh.subtitleView, vh.subtitleView.getTextColors());
            }
        }

        
        
    }

    @Override
    public
    boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArchiveSubheaderItem that = (ArchiveSubheaderItem) o;
        return section == that.section;
    }

    @Override
    public
    int hashCode() {
        return Objects.hash(super.hashCode(), section);
    }
}
