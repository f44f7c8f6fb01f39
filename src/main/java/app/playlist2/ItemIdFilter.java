package app.playlist2;

public final class ItemIdFilter implements w1.l_2 {

    public final long itemId;

    public ItemIdFilter(long itemId) {
        this.itemId = itemId;
    }

    /**
     * Matches only PlaylistItem entries with this id; the index and other item kinds never match.
     */
    @Override
    public final boolean a(int index, Object o) {
        long itemId = this.itemId;
        me.f_2 item = (me.f_2) o;
        return item instanceof PlaylistItem &&
                ((PlaylistItem) item).getId() == itemId;
    }
}
