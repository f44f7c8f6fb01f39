/*
 * Returns the subtitle adapter's item at an index, cast to CharSequence; an item of any other type
 * fails the cast.
 */
package app.player.expanded;

import com.annimon.stream.function.IntFunction;

public final class TabTitleProvider implements IntFunction {

    public final PlayerTitleFragment pager;

    public TabTitleProvider(PlayerTitleFragment pager) {
        this.pager = pager;
    }

    @Override
    public Object apply(int index) {
        return (CharSequence) pager.subtitleAdapter.getItem(index);
    }
}
