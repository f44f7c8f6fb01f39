/*
 * Replaces the extraHeaders entry at the index carried by an indexed pair with a new name/value
 * pair, keeping its position; the old pair is ignored, and an out-of-range index makes the list
 * throw.
 */
package app.feed;

import android.util.Pair;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Consumer;

public final class PairSetter implements Consumer<IntPair<Pair<String, String>>> {
    public final HttpLoader loader;
    public final String key;
    public final String value;

    public PairSetter(HttpLoader loader, String key, String value) {
        this.loader = loader;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void accept(IntPair<Pair<String, String>> optional) {
        loader.extraHeaders.set(optional.getFirst(), Pair.create(key, value));
    }
}
