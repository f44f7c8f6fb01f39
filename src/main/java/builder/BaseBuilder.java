package builder;

import androidx.annotation.NonNull;

import app.transition.c_2;
import app.transition.e_2;

/**
 * A base class for builders that can be copied through {@link #copy()}.
 *
 * @param <CHILD> The type of the child subclass. Allows the builder pattern to chain correctly
 *     through the base class when it returns itself and not the base class.
 * @param <TranscodeType> The type the {@link #transition} factory accepts.
 */
public abstract class BaseBuilder<
                CHILD extends BaseBuilder<CHILD, TranscodeType>, TranscodeType>
        implements Cloneable {

    /**
     * Every new builder starts with c_2.b; the unchecked cast lets that one shared value fill the
     * field for any TranscodeType.
     */
    public e_2<? super TranscodeType> transition = (e_2<? super TranscodeType>) c_2.b;

    @NonNull
    public final CHILD copy() {
        try {
            // This is a shallow copy, so fields such as transition are shared between the original
            // and the copy, not duplicated.
            return (CHILD) super.clone();
        } catch (CloneNotSupportedException e) {
            // Should never happen since we implement Cloneable.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object clone() {
        try {
            BaseBuilder<?, ?> result = (BaseBuilder<?, ?>) super.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            // Should never happen since we implement Cloneable.
            throw new RuntimeException(e);
        }
    }
}
