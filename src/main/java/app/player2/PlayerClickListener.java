/*
 * Handles the play button. It collapses the FAB menu, then asks the owner's listener to play
 * either a channel or the owner's archived episodes. An episode fragment whose extras hold
 * CHANNEL_ID selects the channel; an episode fragment without it, or an episode list fragment,
 * selects the episodes; any other fragment, including none, throws.
 */
package app.player2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.episode2.EpisodeFragment;
import app.episodes.EpisodeListFragment;
import app.feed2.ArchiveEpisodeLoader.Episode;
import app.player2.ShowDialogFragment.ActionListener.PlayRequest;
import app.util2.ViewUtils;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.Collector;

public final class PlayerClickListener implements View.OnClickListener {
    public final ShowDialogFragment owner;

    public PlayerClickListener(final ShowDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        final ShowDialogFragment owner = PlayerClickListener.this.owner;
        owner.collapseFab();
        final ShowDialogFragment.ActionListener listener = owner.listener;
        // Without a listener, the click only collapses the menu.
        if (listener != null) {
            final Fragment fragment = owner.getCurrentFragment();
            final String showId = owner.getShowId();
            // The click's window centre is stored on the owner before either play call.
            owner.setRevealLocation(ViewUtils.getCenterInWindow(view));
            if (fragment instanceof EpisodeFragment) {
                final Bundle args = (Bundle) ((EpisodeFragment) fragment).getExtras();
                if (args.containsKey("CHANNEL_ID")) {
                    listener.playChannel(owner, args.getInt("CHANNEL_ID"), true);
                    return;
                }
            } else if (!(fragment instanceof EpisodeListFragment)) {
                // Also reached when getCurrentFragment returns null, since instanceof is false for
                // null.
                throw new IllegalStateException();
            }
            final Stream<Episode> stream = Stream.of(owner.getArchivedEpisodes());
            // Each archived episode becomes a PlayRequest carrying the show id; an empty list is
            // still passed on to playEpisodes.
            final ObjMap<Episode,PlayRequest> requests =
                    new ObjMap<>(stream.iterator(), new EpisodeMapper(showId));
            // Collect the play requests into a list.
            final Collector collector = (Collector) Collectors.toUnmodifiableList();
            final Object container = collector.supplier().get();
            while (requests.hasNext()) {
                collector.accumulator().accept(container, requests.next());
            }
            // A collector without a finisher leaves the container itself as the result.
            final Function finisher = collector.finisher();
            listener.playEpisodes(
                    owner,
                    (List) (finisher != null ? finisher.apply(container) : container)
            );
        }
    }
}
