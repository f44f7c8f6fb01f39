/*
 * On a tab click, finds the single PageType whose idRes equals the clicked view's id. It then
 * smoothly scrolls the content pager to that type's position in the adapter.
 */
package app.player.expanded;

import android.view.View;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public final class TabClickListener implements View.OnClickListener {

    public final ExpandedPlayerFragment fragment;

    public TabClickListener(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ExpandedPlayerFragment fragment = this.fragment;
        int id = v.getId();
        Stream stream = Stream.of(PlayerPagerAdapter.PageType.values());
        // The single page whose view id is the clicked view's id.
        ObjFilter matches = new ObjFilter<>(stream.iterator(), new PageTypePredicate(id));
        Optional optional;
        if (matches.hasNext()) {
            Object match = matches.next();
            // A second match means two types share the clicked view's id, and that throws instead
            // of choosing one of them.
            if (matches.hasNext()) {
                throw new IllegalStateException("Stream contains more than one element");
            }
            optional = Optional.of(match);
        } else {
            optional = Optional.empty();
        }

        // When no type has the clicked id, the Optional is empty and orElseThrow throws. A type
        // that is absent from the adapter's pages only gets past this point to be skipped at the
        // -1 check.
        PlayerPagerAdapter.PageType type = (PlayerPagerAdapter.PageType) optional.orElseThrow();
        int index = fragment.pagerAdapter.indexOfPage(type);
        if (index != -1) {
            fragment.contentPager.setCurrentItem(index, true);
        }
    }
}
