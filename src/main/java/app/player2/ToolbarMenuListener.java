/*
 * Handles clicks on the show dialog's toolbar menu, and every click first collapses the FAB menu.
 * Three items are handled here: adding the archived episodes to a playlist through a background
 * loader, copying episode links to the clipboard, and opening the owner's share URI in a custom
 * tab. Any other item goes to the fragment in the content container, whose answer becomes the
 * return value.
 */
package app.player2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ArchiveEpisodeLoader.Episode;
import app.playlist3.PlaylistDialogFragment;
import app.util.AppHelpers;
import androidx.core.content.ContextCompat;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Collector;

public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    public final ShowDialogFragment owner;

    public ToolbarMenuListener(final ShowDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        final ShowDialogFragment owner = this.owner;
        owner.collapseFab();
        final boolean isConsumed;
        switch (menuItem.getItemId()) {
            case R.id.add_to_playlist: {
                final Bundle extras = new Bundle(2);
                // toArray with an empty array yields an array sized to the list.
                final Episode[] episodes = owner.getArchivedEpisodes().toArray(new Episode[0]);
                extras.putParcelableArray("EPISODES", episodes);
                // The loader takes the owner's cancellation signal and handler; the episodes go
                // both into its playlists field and into the extras bundle.
                final PlaylistDialogFragment.PlaylistMembershipLoader loader = new PlaylistDialogFragment.PlaylistMembershipLoader(
                        owner.requireContext(), owner.cancellationSignal);
                loader.setCallback(owner.handler, 1);
                loader.playlists = episodes;
                loader.enabled = true;
                loader.extras = extras;
                loader.execute();
                isConsumed = true;
                break;
            }
            case R.id.copy_link: {
                final Stream<Episode> stream = Stream.of(owner.getArchivedEpisodes());
                // Each episode is mapped to a Uri and null ones are dropped, so episodes without a
                // link are skipped.
                final ObjMap<Episode,Uri> s2 = new ObjMap<>(stream.iterator(), EpisodeIdFunction.INSTANCE);
                final ObjFilter<Uri> s3 = new ObjFilter<>(s2, Predicate.Util.notNull());
                // Collect the non-null URIs into a list.
                final Collector collector = (Collector) Collectors.toList();
                final Object container = collector.supplier().get();
                while (s3.hasNext()) {
                    collector.accumulator().accept(container, s3.next());
                }
                final Function finisher = collector.finisher();
                List<Uri> episodes = (List<Uri>) (finisher != null ? finisher.apply(container) : container);
                // With no episode link, it falls back to the show's playlist URL, if the owner has
                // a show id.
                if (episodes.isEmpty()) {
                    final String calendarId = owner.getShowId();
                    if (calendarId != null) {
                        episodes = Collections.singletonList(Uri.parse(ArchiveEpisodeLoader.playlistBuilder(calendarId)
                            .build().toString()));
                    }
                }
                // A list that is still empty means there is nothing to copy, yet the item is still
                // reported as handled.
                if (!episodes.isEmpty()) {
                    // The clipboard is fetched through the application context; if the service is
                    // unavailable, nothing is copied.
                    final ClipboardManager clipboardManager = ContextCompat.getSystemService(
                            owner.requireContext().getApplicationContext(), ClipboardManager.class);
                    if (clipboardManager != null) {
                        final ClipData clipData = ClipData.newUri(null,
                                null,
                                episodes.get(0));
                        // The first URI is already in the clip; add the rest.
                        final Iterator<Uri> it = episodes.listIterator(1);
                        // With three URIs, the loop adds two more items, giving a three-item clip.
                        while (it.hasNext()) {
                            final ClipData.Item item = new ClipData.Item(it.next());
                            clipData.addItem(item);
                        }
                        // Replaces whatever was on the primary clipboard.
                        clipboardManager.setPrimaryClip(clipData);
                    }
                }
                isConsumed = true;
                break;
            }
            case R.id.open_web_page:
                // Without a share URI nothing opens, but the item still counts as handled.
                final Uri uri = owner.getShareUri();
                if (uri != null) {
                    AppHelpers.openCustomTab(owner.requireContext(), uri);
                }
                isConsumed = true;
                break;
            default:
                // Returns false when no fragment sits in the content container or that fragment
                // does not handle the item.
                final Fragment fragment = owner.getChildFragmentManager().findFragmentById(R.id.container_content);
                isConsumed = (fragment != null) && fragment.onOptionsItemSelected(menuItem);
        }
        return isConsumed;
    }
}
