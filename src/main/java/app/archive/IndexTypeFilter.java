package app.archive;

import me.g_2;
import util.function.a0_2;

public final class IndexTypeFilter implements a0_2<g_2> {
    public final ArchiveSections.Section[] typesByIndex;

    public IndexTypeFilter(ArchiveSections.Section[] value) {
        typesByIndex = value;
    }

    @Override
    public boolean test(g_2 data) {
        // Throws ArrayIndexOutOfBoundsException when data.j() is outside typesByIndex; only
        // SHOW_INDEX entries pass.
        return typesByIndex[data.j()] == ArchiveSections.Section.SHOW_INDEX;
    }
}
