/*
 * Receives an asynchronously loaded font and applies it to the title and subtitle views of one
 * playlist row holder. bindViewHolder creates one per status bind. A failed load is ignored,
 * leaving whatever typeface the views already had.
 */
package app.playlist4;

import android.graphics.Typeface;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class TitleTypefaceCallback extends ResourcesCompat.FontCallback {
    public final PlaylistEntryItem.ViewHolder holder;

    public TitleTypefaceCallback(PlaylistEntryItem item, PlaylistEntryItem.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onFontRetrievalFailed(int reason) {
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        PlaylistEntryItem.ViewHolder holder = this.holder;
        for (TextView t : new TextView[]{holder.titleView, holder.subtitleView}) {
            t.setTypeface(typeface);
        }
    }
}
