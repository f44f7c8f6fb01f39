/*
 * Queues the owner's archived episodes on click after collapsing the FAB menu. Nothing is queued
 * when there is no listener or the list is empty, and the third argument is always null.
 */
package app.player2;

import android.view.View;

import java.util.List;

import app.feed2.ArchiveEpisodeLoader.Episode;

public final class QueueClickListener implements View.OnClickListener {
    public final ShowDialogFragment owner;

    public QueueClickListener(final ShowDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        final ShowDialogFragment owner = QueueClickListener.this.owner;
        owner.collapseFab();
        final ShowDialogFragment.ActionListener listener = owner.listener;
        if (listener != null) {
            final List<Episode> episodes = owner.getArchivedEpisodes();
            if (!episodes.isEmpty()) {
                listener.queueEpisodes(owner, episodes, null);
            }
        }
    }
}
