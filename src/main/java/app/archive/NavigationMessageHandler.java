/*
 * Dispatches presenter messages by their what code. Code 0 refreshes the adapter's playback
 * instant and code 1 recolours the random-episode item, both re-posting a copy of themselves after
 * arg1 milliseconds while arg1 is positive. Code 2 shows the result of a random-episode load: it
 * replaces any dialog under the shared tag, then either reports a failure or runs the menu action
 * stored in the result's extras. Other codes throw.
 */
package app.archive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;

import java.util.Collections;

import app.player2.ShowDialogFragment;
import eu.davidea.flexibleadapter.Payload;
import org.threeten.bp.Instant;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.RandomArchiveLoader;
import app.media.AbstractPlaylistFragment;
import dialog.MessageDialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public final class NavigationMessageHandler implements Handler.Callback {
    public final NavigationPresenter presenter;

    public NavigationMessageHandler(NavigationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean handleMessage(Message msg) {
        NavigationPresenter presenter = this.presenter;
        // values()[what].ordinal() equals what, and a what outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        int action = NavigationPresenter.PresenterMessage.values()[msg.what].ordinal();
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    // Once the presenter's signal is cancelled, the result is ignored but the
                    // message still counts as handled.
                    if (!presenter.cancellationSignal.isCanceled()) {
                        ArchiveLoadTask.LoadResult result = (ArchiveLoadTask.LoadResult) msg.obj;
                        FragmentManager fm = presenter.getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Any existing dialog under the tag is removed in the same transaction, so
                        // at most one dialog uses it.
                        Fragment fragment = fm.findFragmentByTag("NAVIGATION_DIALOG");
                        if (fragment != null) {
                            ft.remove(fragment);
                        }
                        RandomArchiveLoader.ArchiveEntry show = result.show;
                        // A load without a show gives an error message dialog instead of an
                        // action.
                        if (show == null) {
                            String message = presenter.getString(R.string.error_post_load_random_episode);
                            MessageDialogFragment fragment2 = MessageDialogFragment.newInstance(null, message, null);
                            fragment2.show(ft, "NAVIGATION_DIALOG");
                        } else {
                            // The extras must be a Bundle holding MENU_ITEM_ID, the menu item that
                            // asked for the random episode.
                            Bundle extras = (Bundle) result.extras;
                            // toEpisode may return null; the episode-based actions then do nothing
                            // and no dialog is shown.
                            ArchiveEpisodeLoader.Episode episode = show.toEpisode();
                            ShowDialogFragment dialog;
                            switch (extras.getInt("MENU_ITEM_ID")) {
                                case R.id.add_recent_episode_to_playlist:
                                    if (episode != null) {
                                        presenter.addToPlaylist(episode, null);
                                    }
                                    dialog = null;
                                    break;
                                case R.id.get_episode_information:
                                    if (episode != null) {
                                        dialog = ShowDialogFragment.newEpisodeOnlyDialog(episode, show.showId, null);
                                    } else {
                                        dialog = null;
                                    }
                                    break;
                                case R.id.get_show_information:
                                    // Show information needs no episode; a single DJ name becomes
                                    // a one-element array, or null when absent.
                                    String djName = show.djName;
                                    String[] djNames;
                                    if (djName != null) {
                                        djNames = new String[]{djName};
                                    } else {
                                        djNames = null;
                                    }
                                    dialog = ShowDialogFragment.newShowDialog(show.showId, show.programTitle, null, djNames, show.description, null);
                                    break;
                                case R.id.play_recent_episode_next:
                                    if (episode != null) {
                                        presenter.startPlaylistTask(Collections.singleton(episode), null, null);
                                    }
                                    dialog = null;
                                    break;
                                case R.id.play_recent_episode_now:
                                    if (episode != null) {
                                        presenter.sendParcelableArray(new AbstractPlaylistFragment.EpisodeRequest(episode, null, null));
                                    }
                                    dialog = null;
                                    break;
                                default:
                                    // A menu id outside the five handled ones throws.
                                    throw new IllegalStateException();
                            }
                            if (dialog != null) {
                                dialog.setListener(presenter.listener);
                                // DialogFragment.show with a transaction adds the dialog and
                                // commits it, including the earlier removal.
                                dialog.show(ft, "NAVIGATION_DIALOG");
                            }
                        }
                    }
                    return true;
                }
                throw new IllegalStateException();
            }
            EpisodeAdapter adapter = presenter.adapter;
            adapter.historyModel.pickRandomColor();
            // The position is -1 when the item is not in the adapter, and then no row is notified.
            int position = adapter.getGlobalPositionOf(adapter.historyModel);
            if (position != -1) {
                adapter.notifyItemChanged(position, Payload.CHANGE);
            }
            int interval = msg.arg1;
            if (interval > 0) {
                // A copy is sent because the handler recycles the handled message; the copy keeps
                // what, arg1 and target, so an arg1 of 1000 repeats every second.
                Message msg2 = Message.obtain(msg);
                msg2.getTarget().sendMessageDelayed(msg2, (long) interval);
            }
        } else {
            // setPlaybackState updates the nested section's clock and the rows under headers
            // passing HistoryFilter.
            presenter.adapter.setPlaybackState(Instant.now());
            int interval = msg.arg1;
            if (interval > 0) {
                Message msg2 = Message.obtain(msg);
                msg2.getTarget().sendMessageDelayed(msg2, (long) interval);
            }
        }
        return true;
    }
}
