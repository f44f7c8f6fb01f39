/*
 * Toggles which news article is expanded when a row is clicked. The listener takes the adapter and
 * position from its view holder and flips the adapter's shared expandedId between the clicked
 * article's id and null. It then sends a COLLAPSED payload to the old row and an EXPANDED payload
 * to the new one, so at most one article is expanded.
 */
package app.news;

import android.text.TextUtils;
import android.view.View;

import java.util.Objects;

import eu.davidea.flexibleadapter.Payload;

public final class ExpandToggleClickListener
        implements View.OnClickListener {

    public final app.news.NewsArticleItem.ArticleViewHolder holder;

    @Override
    public void onClick(View view) {
        final app.news.ExpandableItemsFragment parent;
        // The holder's adapter must be an ExpandableItemsFragment, or this cast throws
        // ClassCastException.
        parent = (app.news.ExpandableItemsFragment) this.holder.getBindingAdapter();
        final int position;
        position = this.holder.getFlexibleAdapterPosition();

        if (parent.isItemEnabled(position)) {
            final app.news.NewsArticleItem item;
            item = (app.news.NewsArticleItem) NewsArticleItem.class.cast(
                    parent.getItem(position));

            // Only articles with a description can be expanded.
            if (!TextUtils.isEmpty(item.item.description)) {
                final Integer itemId;
                final Integer newExpandedId;
                itemId = item.item.id;
                // Clicking the expanded article collapses it: with expandedId 5, clicking 5 gives
                // null. Clicking another article switches to it: with expandedId 5, clicking 7
                // gives 7.
                newExpandedId = Objects.equals(itemId, parent.expandedId) ? null
                        : itemId;

                if (!Objects.equals(newExpandedId, parent.expandedId)) {
                    final Integer oldExpandedId;
                    final int oldExpandedIndex;
                    final int expandedIndex;

                    oldExpandedId = parent.expandedId;
                    // Stored before the notifications, so the adapter already holds the new id
                    // when they go out.
                    parent.expandedId = newExpandedId;

                    oldExpandedIndex = (oldExpandedId == null) ? -1 : parent.getPositionForId(oldExpandedId);
                    // A row that is no longer present (index -1) gets no notification.
                    if (oldExpandedIndex != -1) {
                        parent.notifyItemChanged(oldExpandedIndex, Payload.COLLAPSED);
                    }

                    expandedIndex = (newExpandedId == null) ? -1 : parent.getPositionForId(newExpandedId);
                    if (expandedIndex != -1) {
                        parent.notifyItemChanged(expandedIndex, Payload.EXPANDED);
                    }
                }
            }
        }
    }

    public ExpandToggleClickListener(final app.news.NewsArticleItem.ArticleViewHolder holder) {
        this.holder = holder;
    }
}
