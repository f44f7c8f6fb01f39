package app.media.queue;

/**
 * Returns ids[index]; an index outside the array throws.
 */
public final class LongArrayReader implements w1.r_2 {

    public final long[] ids;

    public LongArrayReader(long[] ids) {
        this.ids = ids;
    }

    @Override
    public long a(int index) {
        return this.ids[index];
    }
}
