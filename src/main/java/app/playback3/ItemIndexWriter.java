/*
 * Records each StatusToken's index into HistoryEpisodeItem.flagMap, replacing any index stored
 * earlier for the same token.
 */
package app.playback3;

import ui.statustoken.StatusToken;

import com.annimon.stream.function.IndexedConsumer;

public final class ItemIndexWriter implements IndexedConsumer {
    public static final ItemIndexWriter INSTANCE = new ItemIndexWriter();

    @Override
    public final void accept(int i, Object value) {
        HistoryEpisodeItem.flagMap.put((StatusToken) value, i);
    }
}
