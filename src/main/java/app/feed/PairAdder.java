/*
 * Appends a fixed name/value pair to a loader's extraHeaders list when run, so the addition can be
 * handed off as a task.
 */
package app.feed;

import android.util.Pair;

public final class PairAdder implements Runnable {
    public final HttpLoader loader;
    public final String key;
    public final String value;

    public PairAdder(HttpLoader loader, String key, String value) {
        this.loader = loader;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        loader.extraHeaders.add(Pair.create(key, value));
    }
}
