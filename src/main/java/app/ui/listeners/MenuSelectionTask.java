/*
 * Deferred navigation step: drops any saved state for the position, marks that position as checked
 * in the navigation view, then shows the given playlist fragment.
 */
package app.ui.listeners;

import com.dalrato.wfmu.activity.MainActivity;

import app.media.AbstractPlaylistFragment;

public final class MenuSelectionTask implements Runnable {

    public final MainActivity activity;
    public final int position;
    public final AbstractPlaylistFragment item;

    public @Override void run() {
        MainActivity activity = this.activity;
        int position = this.position;
        AbstractPlaylistFragment item = this.item;

        // The same int is used both as the saved-state key and as the menu item id passed to
        // setCheckedItem.
        activity.savedFragmentStates.remove(position);
        activity.navigationView.setCheckedItem(position);

        // Runs last, after the saved state is gone and the menu item is checked.
        activity.showFragment(item, false);
    }

    public MenuSelectionTask(MainActivity activity, int position, AbstractPlaylistFragment item) {
        this.activity = activity;
        this.position = position;
        this.item = item;
    }
}
