/*
 * Asks the home fragment's pages adapter to refresh all of its pages, and does nothing while that
 * adapter is still null.
 */
package app.carousel;

public final class CacheClearRunnable implements Runnable {

    public final TabLayoutObserver observer;

    public CacheClearRunnable(final TabLayoutObserver observer) {this.observer = observer;}

    @Override
    public final void run() {
        if (observer.homeFragment.homePagesAdapter != null) {
            observer.homeFragment.homePagesAdapter.notifyDataSetChanged();
        }
    }
}
