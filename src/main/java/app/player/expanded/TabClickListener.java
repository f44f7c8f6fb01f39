package app.player.expanded;

import android.view.View;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

public final class TabClickListener implements View.OnClickListener {

    public final ExpandedPlayerFragment fragment;

    public TabClickListener(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Switches the content pager to the page whose idRes equals the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        ExpandedPlayerFragment fragment = this.fragment;
        int id = v.getId();
        v1.u_2 stream = v1.u_2.l0(PlayerPagerAdapter.PageType.values());
        // The single page whose view id is the clicked view's id.
        z1.u_2 matches = new z1.u_2<>(stream.b, new PageTypePredicate(id));
        v1.r_2 optional;
        if (matches.hasNext()) {
            Object match = matches.next();
            if (matches.hasNext()) {
                // Two page types sharing one idRes is an error, so idRes values must stay unique
                // across PageType.
                throw new IllegalStateException("Stream contains more than one element");
            }
            optional = new v1.r_2<>(match);
        } else {
            optional = v1.r_2.b;
        }

        PlayerPagerAdapter.PageType type = (PlayerPagerAdapter.PageType) optional.e();
        int index = fragment.pagerAdapter.indexOfPage(type);
        // indexOfPage returns -1 when the page type is not in the adapter's current list. In that
        // case the click changes nothing.
        if (index != -1) {
            fragment.contentPager.y(index, true);
        }
    }
}
