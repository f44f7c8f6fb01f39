package app.playerui;

import android.view.View;

import app.player.expanded.PlayerPagerAdapter;

/**
 * Reports the page type whose button was clicked; clicks are dropped while no callbacks are set.
 */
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
            final v1.u_2 stream = v1.u_2.l0(PlayerPagerAdapter.PageType.values());
            final z1.u_2 matches = new z1.u_2<>(stream.b, new ViewIdFilter(id));
            final v1.r_2 first;
            if (matches.hasNext()) {
                first = new v1.r_2<>(matches.next());
            } else {
                // An id matching no page type yields the shared empty value, not null.
                first = v1.r_2.b;
            }
            final PlayerPagerAdapter.PageType page = (PlayerPagerAdapter.PageType) first.e();
            fragment.callbacks.onPageSelected(fragment, page);
        }
    }
}
