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

import m0.n_2;

import me.f_2;

import v1.r_2;

/**
 * List row showing an optional icon, text with clickable links and an optional close button.
 */
public final class NoticeItem extends me.a {
    public final CharSequence text;

    public ColorStateList tint;
    public boolean showButton = false;
    public int iconResId = R.drawable.ic_info_outline_black_24dp;

    public final r_2<Integer> layoutCache;

    public NoticeItem(CharSequence text) {
        layoutCache = r_2.b;
        this.text = text;
        b = false;
        e = false;
        d = false;
        f = false;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final NoticeItem that = (NoticeItem) object;
        // text is dereferenced, so it must be non-null here; the compared fields match those
        // hashed in hashCode.
        return iconResId == that.iconResId
               && text.equals(that.text)
               && Objects.equals(null, null)
               && Objects.equals(tint, that.tint)
               && showButton == that.showButton;
    }

    @Override
    public int hashCode() {
        // Same fields as equals, so equal notices give equal hashes.
        return Objects.hash(text, null, tint, iconResId, showButton);
    }

    @Override
    public int j() {
        LayoutSupplier supplier = new LayoutSupplier(this);
        // A cached layout value wins; when it is null, the supplier's item_notice id is used.
        Object value = layoutCache.a;
        return (Integer) (value == null ? supplier.get() : value);
    }

    @Override
    public RecyclerView.ViewHolder l(View view, je.c_2 adapter) {
        return new NoticeViewHolder(view, adapter);
    }

    @Override
    public void t(je.c_2 adapter, RecyclerView.ViewHolder holder, int position,
            List payloads) {
        NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
        // A null tint leaves whatever background tint the recycled view already carries.
        if (tint != null) {
            viewHolder.D().setBackgroundTintList(tint);
        }

        // iconResId 0 hides the icon; any other id shows it.
        viewHolder.icon.setVisibility(iconResId != 0 ? View.VISIBLE : View.GONE);
        viewHolder.icon.setImageResource(iconResId);
        viewHolder.title.setText(text);
        viewHolder.closeButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public int d() {
        return R.layout.item_notice;
    }

    @Override
    public boolean i(f_2 item) {
        return true;
    }

    /**
     * Implemented by adapters that want close-button clicks from NoticeClickListener.
     */
    public interface ClickHandlerProvider {
        ItemDetailFragment.ItemClickListener getClickListener();
    }

    public static class NoticeViewHolder extends oe.c_2 {
        public final ImageView icon;
        public final TextView title;
        public final ImageButton closeButton;

        public NoticeViewHolder(View view, je.c_2 adapter) {
            super(view, adapter, false);

            icon = (ImageView) n_2.o(view, android.R.id.icon);
            title = (TextView) n_2.o(view, android.R.id.text1);
            closeButton = (ImageButton) n_2.o(view, android.R.id.closeButton);

            // Needed for spans in the text to respond to taps.
            title.setMovementMethod(LinkMovementMethod.getInstance());
            // Close-button clicks go through NoticeClickListener to the adapter's
            // ClickHandlerProvider, if there is one.
            closeButton.setOnClickListener(new NoticeClickListener(this));
        }
    }
}
