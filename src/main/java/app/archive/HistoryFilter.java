package app.archive;

 public final
class HistoryFilter implements w1.a0_2<me.g_2> {

    public static final HistoryFilter INSTANCE = new HistoryFilter();

    @Override
    public boolean test(me.g_2 item) {
        // j() is used as a Section ordinal. A value out of range throws.
        return EpisodeAdapter.Section.values()[item.j()] == EpisodeAdapter.Section.HISTORY;
    }
}
