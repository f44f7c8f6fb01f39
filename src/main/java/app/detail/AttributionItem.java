/*
 * Read-only list item that shows one attribution text whose links can be tapped. The constructor
 * turns off enabling, dragging, selecting and swiping, so the row itself offers no interaction and
 * only links inside the text respond. A holder is built per view and finds android.R.id.text1 in
 * item_attribution, and bindViewHolder pushes the item's text into it.
 */
package app.detail;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.List;
import java.util.Objects;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import androidx.core.view.ViewCompat;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * List item that displays attribution text.
 */
public class AttributionItem extends AbstractFlexibleItem {

    public final CharSequence text;

    public AttributionItem(final CharSequence text_) {
        text = text_;
        mEnabled = false;
        mDraggable = false;
        mSelectable = false;
        mSwipeable = false;
    }

    /**
     * Two items are equal when they are the same class and their texts are equal, which lets the
     * adapter match rows across list updates; hashCode hashes the same text to stay consistent
     * with this.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        return o != null && AttributionItem.class == o.getClass() &&
                text.equals(((AttributionItem) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_attribution;
    }

    /**
     * Returning true makes the adapter rebind this row whenever it reports the item as changed.
     */
    @Override
    public boolean shouldNotifyChange(final IFlexible item) {
        return true;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return new AttributionViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter,
                  final RecyclerView.ViewHolder holder_,
                  final int position,
                  final List payloads) {
        final AttributionViewHolder holder = (AttributionViewHolder) holder_;
        holder.textView.setText(text);
    }

    /**
     * Holds the attribution text view.
     */
    public static class AttributionViewHolder
            extends FlexibleViewHolder {

        public final TextView textView;

        public AttributionViewHolder(final View view,
                                     final FlexibleAdapter adapter_) {
            super(view, adapter_, false);
            // requireViewById throws if the layout lacks text1, so a mismatched layout fails when
            // the holder is created rather than on bind.
            textView = (TextView) ViewCompat.requireViewById(view, android.R.id.text1);
            // Make links in the text clickable
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
