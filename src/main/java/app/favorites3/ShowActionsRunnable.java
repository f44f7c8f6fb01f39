/*
 * Starts the action-button tap-target sequence for the first visible favorite-show row, posted
 * through the fragment's layout change listener.
 */
package app.favorites3;

public final class ShowActionsRunnable implements Runnable {
    public final FavoriteShowsFragment.LayoutChangeListener listener;

    public ShowActionsRunnable(FavoriteShowsFragment.LayoutChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {

        // Nothing to do once destroyed or canceled, or while layout isn't ready.
        if (listener.fragment.recyclerView == null ||
                listener.fragment.cancellationSignal.isCanceled() ||
                !listener.fragment.getUserVisibleHint()) {
            return;
        }

        // Picks the row whose buttons are used as targets.
        final FavoriteShowItem.ViewHolder item = FavoriteShowsFragment.findFirstVisibleItem(listener.fragment);

        // When no suitable row is visible, no sequence is started.
        if (item == null) {
            return;
        }

        // The action group is built from the row's buttons and started at once.
        final var actionGroup = FavoriteShowsFragment.createActionGroup(listener.fragment, item);
        actionGroup.start();

    }

}
