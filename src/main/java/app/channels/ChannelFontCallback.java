/*
 * Font-loading callback that puts a retrieved typeface on the segment artist line of one channel
 * card's ViewHolder.
 */
package app.channels;

import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;

public class ChannelFontCallback extends ResourcesCompat.FontCallback {
    /**
     * Holder whose artist TextView receives the typeface; kept for the life of this callback.
     */
    public final ChannelItem.ViewHolder holder;

    public ChannelFontCallback(final ChannelItem item, final ChannelItem.ViewHolder holder) {
        super();
        this.holder = holder;
    }

    // Applies the loaded font to the segment artist line.
    @Override
    public void onFontRetrieved(Typeface typeface) {
        holder.liveSegmentArtist.setTypeface(typeface);
    }

    /**
     * On failure nothing is set, so the artist line keeps whatever typeface it already had.
     */
    @Override
    public void onFontRetrievalFailed(int reason) {
    }
}
