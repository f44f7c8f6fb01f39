package app.playlist.queue;

import g8.u_2;

import java.util.Set;

import v1.k_2;

import util.function.a0_2;

/**
 * Passes queue items whose stored entry id is absent from ids. An item without an id reads as -1.
 */
public final class UnlistedIdFilter implements a0_2 {
    public final Set ids;

    @Override
    public final boolean test(Object obj0) {
        Set set1 = ids;
        u_2 item = (u_2) ((k_2) obj0).b;
        Long l0;
        synchronized (item) {
            l0 = item.q.getLong(PlaylistQueue.ITEM_ID_COLUMN, -1L);
        }
        return !set1.contains(l0.longValue());
    }

    public UnlistedIdFilter(Set set) {
        this.ids = set;
    }
}
