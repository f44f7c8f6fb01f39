/*
 * Stateless, shared array generator: given a length, it returns a new Pattern array of that size
 * with every slot null, ready to be filled by a copy.
 */
package app.metadata;

import com.google.code.regexp.Pattern;
import com.annimon.stream.function.IntFunction;

public final class TrackArrayFactory implements IntFunction {

    public static final TrackArrayFactory INSTANCE =
            new TrackArrayFactory();

    @Override
    public Object apply(final int len) {
        Pattern[] patterns =
                new Pattern[len];
        return (Pattern[]) patterns;
    }

}
