/*
 * Runnable that invalidates the owning fragment's options menu. run uses only owner, and the
 * second constructor argument is just stored in task.
 */
package app.playlist;

public final class InvalidateMenuTask
        implements Runnable {

    public final app.playlist.PlaylistEntryFragment owner;
    public final app.playlist2.SegmentsPlaylistFragment task;

    @Override
    public void run() {
        owner.invalidateOptionsMenu();
    }

    public InvalidateMenuTask(final app.playlist.PlaylistEntryFragment owner,
                              final app.playlist2.SegmentsPlaylistFragment task) {
        this.owner = owner;
        this.task = task;
    }
}
