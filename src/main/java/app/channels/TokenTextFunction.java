/*
 * Turns a StatusToken into its decorated label text, for appending token labels after a segment
 * title.
 */
package app.channels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.statustoken.StatusToken;
import com.annimon.stream.function.Function;

public final class TokenTextFunction implements Function<StatusToken, CharSequence> {
    public final Context context;
    /**
     * Pixel size passed to decorateLabel; ChannelItem supplies the margin_token_dp dimension.
     */
    public final int dimensionPx;

    public TokenTextFunction(final Context context, final int dimensionPx) {
        this.context = context;
        this.dimensionPx = dimensionPx;
    }

    @Nullable
    @Override
    public final CharSequence apply(@NonNull StatusToken token) {
        // The last argument is always 0 for every token this function maps.
        return token.decorateLabel(context, dimensionPx, 0);
    }
}
