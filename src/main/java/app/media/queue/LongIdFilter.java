package app.media.queue;

/**
 * Matches elements equal to id, ignoring index; a null id or element throws on unboxing.
 */
public final class LongIdFilter implements w1.l_2 {

    public final Long id;

    public LongIdFilter(Long id) {
        this.id = id;
    }

    @Override
    public boolean a(int index, Object object) {
        return ((Long) object).longValue() == this.id.longValue();
    }
}
