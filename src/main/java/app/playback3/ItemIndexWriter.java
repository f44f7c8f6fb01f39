package app.playback3;

import ui.statustoken.StatusToken;

import util.function.j_2;

public final class ItemIndexWriter implements j_2 {
    public static final ItemIndexWriter INSTANCE = new ItemIndexWriter();

    /**
     * Called with (index, token). It stores the token's position in flagMap as its sort index.
     */
    @Override
    public final void a(int i, Object value) {
        HistoryEpisodeItem.flagMap.put((StatusToken) value, i);
    }
}
