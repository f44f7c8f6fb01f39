package app.actions;

import data.provider.PlaylistEntryColumns;

import util.function.o_2;

public final class FieldArrayFactory implements o_2 {

    public static final FieldArrayFactory INSTANCE = new FieldArrayFactory();

    /**
     * Array factory returning a PlaylistEntryColumns array of the requested size.
     */
    @Override
    public final Object a(int size) {
        return new PlaylistEntryColumns[size];
    }

}
