/*
 * Maps an image to the absolute distance between its width and a fixed reference width. For
 * example, width 300 against reference 640 gives 340.
 */
package app.json;

import com.annimon.stream.function.Function;

public final class AbsoluteDifferenceFunction implements Function {
    public final int reference;

    public AbsoluteDifferenceFunction(int reference) {
        this.reference = reference;
    }

    @Override
    public Object apply(Object arg) {
        int reference = this.reference;
	SpotifyAuth.JsonParsers.Image obj = (SpotifyAuth.JsonParsers.Image) arg;
        return Math.abs(obj.width - reference);
    }
}
