/*
 * Applies a font that ResourcesCompat loaded to a segment row's title view; a failed load leaves
 * the title's current typeface unchanged.
 */
package app.data.functions;

import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;

public class TypefaceCallback extends ResourcesCompat.FontCallback {
    public final SegmentItem.ViewHolder holder;

    public TypefaceCallback(SegmentItem segmentItem, SegmentItem.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        holder.titleView.setTypeface(typeface);
    }

    @Override
    public void onFontRetrievalFailed(int i) {
    }

}
