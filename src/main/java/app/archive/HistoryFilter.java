package app.archive;

import com.annimon.stream.function.Predicate;
import eu.davidea.flexibleadapter.items.IHeader;

 public final
class HistoryFilter implements Predicate<IHeader> {

    public static final HistoryFilter INSTANCE = new HistoryFilter();

    @Override
    public boolean test(IHeader item) {
        // getItemViewType() is used as a Section ordinal. A value out of range throws.
        return EpisodeAdapter.Section.values()[item.getItemViewType()] == EpisodeAdapter.Section.HISTORY;
    }
}
