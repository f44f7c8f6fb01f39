package app.detail;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.List;
import java.util.Objects;

import je.c_2;

import m0.n_2;

/**
 * List item that displays attribution text.
 */
public class AttributionItem extends me.a {

    public final CharSequence text;

    public AttributionItem(final CharSequence text_) {
        text = text_;
        b = false;
        e = false;
        d = false;
        f = false;
    }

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
    public int d() {
        return R.layout.item_attribution;
    }

    @Override
    public boolean i(final me.f_2 item) {
        return true;
    }

    @Override
    public RecyclerView.e0_2 l(final View view, final c_2 adapter) {
        return new AttributionViewHolder(view, adapter);
    }

    @Override
    public void t(final c_2 adapter,
                  final RecyclerView.e0_2 holder_,
                  final int position,
                  final List payloads) {
        final AttributionViewHolder holder = (AttributionViewHolder) holder_;
        holder.textView.setText(text);
    }

    /**
     * Holds the attribution text view.
     */
    public static class AttributionViewHolder
            extends oe.c_2 {

        public final TextView textView;

        public AttributionViewHolder(final View view,
                                     final c_2 adapter_) {
            super(view, adapter_, false);
            textView = (TextView) n_2.o(view, android.R.id.text1);
            // Make links in the text clickable
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
