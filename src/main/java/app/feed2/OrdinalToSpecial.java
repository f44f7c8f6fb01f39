package app.feed2;

import com.annimon.stream.function.IntFunction;

/**
 * Maps a parcelled ordinal back to its Special constant; an ordinal outside values throws
 * ArrayIndexOutOfBoundsException.
 */
public final class OrdinalToSpecial implements IntFunction<ScheduleLoader.Slot.Special> {
    public final ScheduleLoader.Slot.Special[] values;

    public OrdinalToSpecial(ScheduleLoader.Slot.Special[] values) {
        this.values = values;
    }

    @Override
    public ScheduleLoader.Slot.Special apply(int ordinal) {
        return values[ordinal];
    }
}
