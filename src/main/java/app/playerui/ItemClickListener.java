/*
 * Turns a click on a transport button into a callback naming the player page type whose button id
 * matches the clicked view. Nothing happens while the fragment has no callbacks set.
 */
package app.playerui;

import android.view.View;

import app.player.expanded.PlayerPagerAdapter;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public final class ItemClickListener implements View.OnClickListener {

    public final TransportFragment fragment;

    public ItemClickListener(TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final TransportFragment fragment = this.fragment;
        if (fragment.callbacks != null) {
            final int id = view.getId();
            // First page type whose button has the clicked view's id.
            final Stream stream = Stream.of(PlayerPagerAdapter.PageType.values());
            // The filter is read lazily, so the search stops at the first match.
            final ObjFilter matches = new ObjFilter<>(stream.iterator(), new ViewIdFilter(id));
            final Optional first;
            if (matches.hasNext()) {
                first = Optional.of(matches.next());
            } else {
                first = Optional.empty();
            }
            // When no page type has the clicked id, orElseThrow throws NoSuchElementException.
            final PlayerPagerAdapter.PageType page = (PlayerPagerAdapter.PageType) first.orElseThrow();
            fragment.callbacks.onTransportAction(fragment, page);
        }
    }
}
