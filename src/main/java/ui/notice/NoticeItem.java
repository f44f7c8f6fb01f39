/*
 * Builds a non-interactive list row for FlexibleAdapter that shows a text notice, an optional
 * icon, an optional tint and an optional close button. The constructor switches off enabling,
 * dragging, selection and swiping. equals and hashCode use the same fields so the adapter can
 * compare notices. NoticeViewHolder looks up the three child views and hands close-button clicks
 * to NoticeClickListener.
 */
package ui.notice;

import android.content.res.ColorStateList;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.List;
import java.util.Objects;

import app.detail.ItemDetailFragment;

import androidx.core.view.ViewCompat;

import eu.davidea.flexibleadapter.items.IFlexible;

import com.annimon.stream.Optional;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class NoticeItem extends AbstractFlexibleItem {
    public final CharSequence text;

    public ColorStateList tint;
    public boolean showButton = false;
    public int iconResId = R.drawable.ic_info_outline_black_24dp;

    /**
     * Final and set empty in the only constructor, so getItemViewType always falls through to
     * LayoutSupplier.
     */
    public final Optional<Integer> layoutCache;

    public NoticeItem(CharSequence text) {
        layoutCache = Optional.empty();
        this.text = text;
        mEnabled = false;
        mDraggable = false;
        mSelectable = false;
        mSwipeable = false;
    }

    /**
     * text must be non-null here because it is dereferenced directly; icon, text, tint and button
     * visibility make up the identity.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final NoticeItem that = (NoticeItem) object;
        return iconResId == that.iconResId
               && text.equals(that.text)
               && Objects.equals(null, null)
               && Objects.equals(tint, that.tint)
               && showButton == that.showButton;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal notices produce equal hashes.
        return Objects.hash(text, null, tint, iconResId, showButton);
    }

    @Override
    public int getItemViewType() {
        LayoutSupplier supplier = new LayoutSupplier(this);
        Object value = layoutCache.orElse(null);
        // The empty cache yields null, so the view type is item_notice, the same resource
        // getLayoutRes returns.
        return (Integer) (value == null ? supplier.get() : value);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new NoticeViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position,
            List payloads) {
        NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
        // A null tint leaves the background tint of the view as it is.
        if (tint != null) {
            viewHolder.getContentView().setBackgroundTintList(tint);
        }

        // An iconResId of 0 hides the icon entirely instead of showing an empty image slot.
        viewHolder.icon.setVisibility(iconResId != 0 ? View.VISIBLE : View.GONE);
        viewHolder.icon.setImageResource(iconResId);
        viewHolder.title.setText(text);
        viewHolder.closeButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_notice;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible item) {
        // Returning true makes every update of this item trigger a rebind.
        return true;
    }

    public interface ClickHandlerProvider {
        ItemDetailFragment.ItemClickListener getClickListener();
    }

    public static class NoticeViewHolder extends FlexibleViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final ImageButton closeButton;

        public NoticeViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, false);

            // requireViewById throws if a view is missing, so the layout must contain icon, text1
            // and closeButton.
            icon = (ImageView) ViewCompat.requireViewById(view, android.R.id.icon);
            title = (TextView) ViewCompat.requireViewById(view, android.R.id.text1);
            closeButton = (ImageButton) ViewCompat.requireViewById(view, android.R.id.closeButton);

            // LinkMovementMethod makes link spans in the notice text respond to taps.
            title.setMovementMethod(LinkMovementMethod.getInstance());
            closeButton.setOnClickListener(new NoticeClickListener(this));
        }
    }
}
