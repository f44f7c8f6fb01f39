/*
 * Bound to one item view: any click it receives reports that stored view, not the clicked one, to
 * the carousel adapter's item-click handler.
 */
package app.carousel;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final CarouselAdapter adapter;
    public final View view;

    public ViewClickListener(final CarouselAdapter adapter, final View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public final void onClick(final View v) { adapter.onItemClick(view); }
}
