/*
 * Shared constructor of String arrays of the requested length, for turning selection parts from a
 * stream into an array.
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class SelectionStringArrayFactory implements IntFunction<String[]> {

    public static final SelectionStringArrayFactory INSTANCE = new SelectionStringArrayFactory();

    @Override
    public String[] apply(int size) {
        return new String[size];
    }
}
