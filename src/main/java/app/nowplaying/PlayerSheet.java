/*
 * Lets a page of the player sheet ask whether it is the page the sheet currently shows.
 */
package app.nowplaying;

import androidx.fragment.app.Fragment;

/**
 * The player sheet as its pages see it.
 */
public interface PlayerSheet {

    /**
     * Tells a page whether it is the one the sheet shows.
     */
    interface FragmentFilter {
        boolean isPrimaryPage(Fragment fragment);
    }
}
