package app.media.queue;

/**
 * Accepts values up to and including limit, e.g. limit 5 accepts 5 but not 6.
 */
public final class MaxIdFilter implements w1.w_2 {

    public final long limit;

    public MaxIdFilter(long limit) {
        this.limit = limit;
    }

    @Override
    public boolean a(long value) {
        return value <= this.limit;
    }
}
