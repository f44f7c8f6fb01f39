/*
 * Deferred update of the activity's saved fragment states, keyed by id: a null state removes the
 * entry, and any other state stores or replaces it.
 */
package app.ui.listeners;

import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.activity.MainActivity;

public final class FragmentMapUpdater implements Runnable {

    public final MainActivity activity;
    public final Fragment.SavedState fragment;
    public final int id;

    public @Override void run() {
        MainActivity activity = this.activity;
        Fragment.SavedState fragment = this.fragment;
        int id = this.id;

        // Removing the entry means a later lookup of this id finds nothing, not an older state.
        if (fragment == null) {
            activity.savedFragmentStates.remove(id);
        } else {
            activity.savedFragmentStates.put(id, fragment);
        }
    }

    public FragmentMapUpdater(MainActivity activity, Fragment.SavedState fragment, int id) {
        this.activity = activity;
        this.fragment = fragment;
        this.id = id;
    }
}
