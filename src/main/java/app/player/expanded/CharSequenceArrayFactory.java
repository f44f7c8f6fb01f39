/*
 * Given a length n, returns a new CharSequence array of n null slots; the argument is a size, not
 * an element index.
 */
package app.player.expanded;

import com.annimon.stream.function.IntFunction;

public final class CharSequenceArrayFactory implements IntFunction {

    public static final CharSequenceArrayFactory INSTANCE = new CharSequenceArrayFactory();

    @Override
    public Object apply(int index) {
        return new CharSequence[index];
    }
}
