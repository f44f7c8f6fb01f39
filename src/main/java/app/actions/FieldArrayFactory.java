/*
 * Array generator for stream toArray calls that returns a PlaylistEntryColumns array of the
 * requested size; buildSearchArgs uses INSTANCE.
 */
package app.actions;

import data.provider.PlaylistEntryColumns;

import com.annimon.stream.function.IntFunction;

public final class FieldArrayFactory implements IntFunction {

    public static final FieldArrayFactory INSTANCE = new FieldArrayFactory();

    @Override
    public final Object apply(int size) {
        return new PlaylistEntryColumns[size];
    }

}
