package app.player.expanded;

/**
 * Uses the subtitle adapter's item at the index as the tab title. The item must be a CharSequence.
 */
public final class TabTitleProvider implements w1.o_2 {

    public final PlayerTitleFragment pager;

    public TabTitleProvider(PlayerTitleFragment pager) {
        this.pager = pager;
    }

    @Override
    public Object a(int index) {
        return (CharSequence) pager.subtitleAdapter.getItem(index);
    }
}
