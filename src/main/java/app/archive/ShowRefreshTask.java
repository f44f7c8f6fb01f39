/*
 * When run, turns on animation for forward scrolling in the owning section's adapter.
 */
package app.archive;

public final class ShowRefreshTask implements Runnable {
    public final RecentArchiveSection owner;

    public ShowRefreshTask(RecentArchiveSection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.adapter.setAnimationOnForwardScrolling(true);
    }
}
