package app.feed2;

import java.util.Objects;

public final class ShowFeedMapper implements w1.i_2<bb.c_2, bb.b_2> {
    public final String title;

    public ShowFeedMapper(String title) {
        this.title = title;
    }

    /**
     * Every script gets the same title. A null script throws.
     */
    @Override
    public bb.b_2 apply(bb.c_2 script) {
        Objects.requireNonNull(script);
        return new bb.b_2(script, title);
    }
}
