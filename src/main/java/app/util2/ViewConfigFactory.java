/*
 * Supplies RecyclerView configuration. It builds an item animator from FadeItemAnimator and a grid
 * span lookup. The lookup makes the header, scrollable header and footer items of a
 * FlexibleAdapter fill a whole grid row, while every other item takes one span.
 */
package app.util2;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import com.einzelcode.woofmoo.R;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import app.anim.EdgeItemAnimator;
import app.anim.FadeItemAnimator;

public final class ViewConfigFactory {
    /**
     * Builds a config with the LINEAR_OUT_SLOW_IN interpolator. Field itemDelay takes the
     * config_veryShortAnimTime integer resource.
     */
    public static EdgeItemAnimator createConfig(final Context context) {
        final EdgeItemAnimator config = new FadeItemAnimator(Interpolators.LINEAR_OUT_SLOW_IN) {};
        config.itemDelay = context.getResources().getInteger(R.integer.config_veryShortAnimTime);
        return config;
    }

    public static class GridSpanSizeLookup<T extends IFlexible> extends GridLayoutManager.SpanSizeLookup {
        public final GridLayoutManager gridLayoutManager;
        public final FlexibleAdapter<T> selector;

        /**
         * cacheEnabled goes straight to setSpanIndexCacheEnabled, which lets GridLayoutManager
         * reuse computed span indexes instead of recomputing them for each position.
         */
        public GridSpanSizeLookup(final GridLayoutManager gridLayoutManager, final FlexibleAdapter<T> selector, final boolean cacheEnabled) {
            this.gridLayoutManager = gridLayoutManager;
            this.selector = selector;
            setSpanIndexCacheEnabled(cacheEnabled);
        }

        /**
         * Example: with a span count of 3, a header returns 3 and a normal item returns 1.
         */
        @Override
        public int getSpanSize(int position) {
            final boolean needSpanIndexSet = selector.isHeader(selector.getItem(position)) ||
                    selector.isScrollableHeaderOrFooter(selector.getItem(position));
            if (needSpanIndexSet) {
                // These items fill the whole row
                return gridLayoutManager.getSpanCount();
            }
            return 1;
        }
    }
}
