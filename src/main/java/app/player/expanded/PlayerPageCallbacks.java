/*
 * Contract the expanded player uses to talk to its pages; FabClickListener calls attachFab to give
 * the current page the floating action button.
 */
package app.player.expanded;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Callbacks on player pages.
 */
public interface PlayerPageCallbacks {

    boolean isReady();

    CharSequence getPageTitle();

    void attachFab(FloatingActionButton view);

    int getPageIndex();
}
