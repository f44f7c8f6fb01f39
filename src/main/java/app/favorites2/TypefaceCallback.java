/*
 * Font-loading callback aimed at one row holder's title view.
 */
package app.favorites2;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * Applies a loaded font to the segment title. A failed request leaves the title's typeface as it
 * is.
 */
public class TypefaceCallback extends ResourcesCompat.FontCallback {
    /**
     * The holder is kept until the font arrives; if the row is recycled first, the typeface lands
     * on whatever segment the holder shows by then.
     */
    public final SegmentItem.SegmentViewHolder holder;

    public TypefaceCallback(SegmentItem segmentItem, SegmentItem.SegmentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        holder.title.setTypeface(typeface);
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
    }
}
