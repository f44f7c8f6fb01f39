package app.archive;

import app.feed2.ScheduleLoader;
import androidx.collection.ArrayMap;
import app.ui.headers.SubheaderItem;
import com.annimon.stream.function.Function;

/**
 * Maps each pinned show to an item under one shared history header. The header is created the
 * first time it is needed and reused after that.
 */
public final class HistoryItemMapper implements Function<ScheduleLoader.Show, ArchiveShowItem> {
    public final EpisodeAdapter adapter;
    public final ArrayMap<Integer, SubheaderItem> sections;

    public HistoryItemMapper(EpisodeAdapter adapter, ArrayMap<Integer, SubheaderItem> sections) {
        this.adapter = adapter;
        this.sections = sections;
    }

    @Override
    public ArchiveShowItem apply(ScheduleLoader.Show show) {
        EpisodeAdapter adapter = this.adapter;
        ArrayMap<Integer, SubheaderItem> sections = this.sections;
        // the history section shares one header, stored under a key no character uses
        Integer key = -1;
        // The cast requires that only a ArchiveSubheaderItem is ever stored under key -1.
        ArchiveSubheaderItem header = (ArchiveSubheaderItem) sections.get(key);
        if (header == null) {
            header = new ArchiveSubheaderItem(adapter.showEmpty, EpisodeAdapter.Section.HISTORY);
            sections.put(key, header);
        }
        return new ArchiveShowItem(header, show);
    }
}
