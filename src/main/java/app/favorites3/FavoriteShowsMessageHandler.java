/*
 * Runs the main-thread follow-up for background steps of the favorite-shows screen. message.what
 * is read as an ordinal of FavoriteShowsFragment.PostExecuteStep, and message.obj is cast to the
 * result type that step produces. The three handled steps are showing the playlist chooser dialog,
 * linking a newly inserted show bookmark to a favorite show, and confirming a changed auto-enqueue
 * playlist with a snackbar. Each step first checks the fragment's cancellationSignal, and when it
 * is canceled does nothing but still reports the message as handled.
 */
package app.favorites3;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.einzelcode.woofmoo.R;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.snackbar.Snackbar;

import app.archive.segments.ProviderBatchOps;
import app.playlist3.PlaylistDialogFragment;

import data.provider.PlaylistColumns;
import data.provider.ShowBookmarkColumns;

import com.annimon.stream.Stream;
import com.annimon.stream.IntPair;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;

public final class FavoriteShowsMessageHandler implements Handler.Callback {

    public final FavoriteShowsFragment fragment;

    public FavoriteShowsMessageHandler(FavoriteShowsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(final Message message) {

        // A what value outside the enum's range throws ArrayIndexOutOfBoundsException from
        // values().
        switch (FavoriteShowsFragment.PostExecuteStep.values()[message.what]) {

            case ON_POST_EXECUTE_PREPARE_SHOW_SELECT_PLAYLIST_DIALOG:

                if (fragment.cancellationSignal.isCanceled()) {
                    break;
                }

                final var membershipResult = (PlaylistDialogFragment.PlaylistMembershipLoader.MembershipResult)message.obj;

                // filterNot drops every row whose id column is 0, so the dialog gets only rows
                // with a nonzero id. For example, rows with ids 0, 5 and 9 become 5 and 9.
                final String idColumn = PlaylistColumns._ID.columnName();

                // Keep the entries whose id column is 0.
                final ContentValues[] playlistValues =
                        (ContentValues[]) Stream
                                .of(membershipResult.entries)
                                .filterNot(new ColumnIsZeroPredicate(idColumn))
                                .toArray(ContentValuesArrayFactory.INSTANCE);

                final Bundle extras = (Bundle)membershipResult.extras;
                final boolean hasSelection = extras.containsKey("CURRENT_PLAYLIST_ID");
                // The value -1 means no preselection. Otherwise the value is an index into the
                // filtered playlistValues, not the original entries. With ids 0, 5 and 9 and
                // CURRENT_PLAYLIST_ID 9, the filtered array is 5 and 9, so the index is 1; with
                // CURRENT_PLAYLIST_ID 7 it stays -1.
                int selectedItem = -1;
                if (hasSelection) {
                    final long selectedItemId = extras.getLong("CURRENT_PLAYLIST_ID");
                    if (extras.containsKey("CURRENT_PLAYLIST_ID")) {
                        // Index of the first entry with the selected id, or -1.
                        final Stream indexedValues = Stream.of(playlistValues).indexed();
                        // The filter runs over (index, values) pairs and only its first match is
                        // taken, whose first element is the position.
                        final ObjFilter matches = new ObjFilter(indexedValues.iterator(),
                                new PlaylistIdFilter(idColumn, selectedItemId));
                        final Optional firstMatch = matches.hasNext() ?
                                Optional.of(matches.next()) :
                                Optional.empty();
                        final OptionalInt matchIndex = firstMatch.isPresent() ?
                                OptionalInt.of(((IntPair) firstMatch.orElse(null)).getFirst()) :
                                OptionalInt.empty();
                        selectedItem = matchIndex.orElse(-1);
                    }
                }

                final FragmentManager fm = fragment.getChildFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                // Any dialog already tagged DIALOG is removed in the same transaction that adds
                // the new one, so only one dialog holds that tag.
                final DialogFragment previousFragment = (DialogFragment)fm.findFragmentByTag("DIALOG");
                if (previousFragment != null) {
                    ft.remove(previousFragment);
                }

                final var df = PlaylistDialogFragment.newInstance(
                        membershipResult.title,
                        playlistValues,
                        true,
                        selectedItem,
                        fragment.getText(R.string.action_choose),
                        fragment.getText(android.R.string.cancel),
                        fragment.getText(R.string.action_disable),
                        extras
                );

                df.showAllowingStateLoss(ft, "DIALOG");

                break;

            case ON_POST_EXECUTE_INSERT_PLAYLISTS:

                if (fragment.cancellationSignal.isCanceled()) {
                    break;
                }

                final var insertResult = (ProviderBatchOps.ShowInsertTask.InsertResult)message.obj;
                // A null result or one with no uris leaves the favorite show unchanged. Otherwise
                // the first uri's trailing id is used as the new bookmark id.
                if (insertResult != null && insertResult.uris.length != 0) {
                    final long showBookmarkId = ContentUris.parseId(insertResult.uris[0]);
                    final Bundle extras2 = (Bundle)insertResult.state;
                    // Bundle.getLong returns 0 when FAVORITE_SHOW_ID is absent.
                    final long favoriteShowId = extras2.getLong("FAVORITE_SHOW_ID");
                    fragment.updateFavoriteShow(favoriteShowId, showBookmarkId);
                }

                break;


            case ON_POST_EXECUTE_UPDATE_ENQUEUE_PLAYLIST_ID:

                // Callbacks are required because the snackbar is created through them.
                if (fragment.callbacks != null && !fragment.cancellationSignal.isCanceled()) {
                    final var updateResult = (ProviderBatchOps.EpisodesNotifyTask.NotifyResult)message.obj;
                    // Feedback is shown only for exactly one result that updated exactly one row
                    // with one values set. Other outcomes pass silently.
                    if (updateResult != null && updateResult.results.length == 1) {
                        if (updateResult.results[0].count == 1 && updateResult.values.length == 1) {
                            final ContentValues value = updateResult.values[0];
                            // A missing or null playlist id selects the disabled text, and any id
                            // selects the enabled text.
                            final Long playlistId = value.getAsLong(ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.columnName());
                            final var text = playlistId == null ?
                                    fragment.getText(R.string.snackbar_auto_enqueue_playlist_disabled) :
                                    fragment.getText(R.string.snackbar_auto_enqueue_playlist_enabled);
                            final Snackbar snackbar = fragment.callbacks.showSnackbar(
                                    text,
                                    Snackbar.LENGTH_LONG
                            );
                            // showSnackbar may return null, and in that case nothing is shown.
                            if (snackbar != null) {
                                snackbar.show();
                            }
                        }
                    }
                }

                break;

            default:
                // Steps without a case here throw IllegalStateException.
                throw new IllegalStateException();
        }

        // Returning true tells the Handler that the message is consumed, so the Handler's own
        // handleMessage is not called.
        return true;
    }
}
