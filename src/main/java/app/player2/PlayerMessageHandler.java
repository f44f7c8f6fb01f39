/*
 * Turns finished background results into fragment updates. Playlist inserts feed episodes back to
 * the fragment. Membership results open the playlist dialog. Favorite-segment inserts and deletes
 * and Last.fm love results show snackbars. Every case first stops if the fragment's cancellation
 * signal has fired, so results arriving after that change nothing.
 */
package app.player2;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import com.einzelcode.woofmoo.R;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.snackbar.Snackbar;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import app.json.LastFmUtil;
import app.playlist3.PlaylistDialogFragment;

import util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

/**
 * Dispatches background-task results to the player fragment. Each msg.what must be the ordinal of
 * a ShowDialogFragment.PendingAction, and msg.obj must hold the result type its case casts to.
 */
public final class PlayerMessageHandler implements Handler.Callback {

    public final ShowDialogFragment fragment;

    public PlayerMessageHandler(ShowDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        ShowDialogFragment fragment = this.fragment;
        // values()[msg.what] turns the ordinal back into the action. A what outside the enum's
        // range fails on this array lookup. A listed constant without its own case reaches the
        // default, which throws.
        switch (ShowDialogFragment.PendingAction.values()[msg.what]) {
            case ON_POST_EXECUTE_INSERT_PLAYLISTS: {
                if (fragment.cancellationSignal.isCanceled()) {
                    break;
                }

                ProviderBatchOps.ShowInsertTask.InsertResult result = (ProviderBatchOps.ShowInsertTask.InsertResult) msg.obj;
                // A null result, or one with no inserted URIs, ends the case without touching the
                // fragment.
                if (result == null || result.uris.length == 0) {
                    break;
                }

                Uri showUri = result.uris[0];
                // The show id is the first inserted URI's trailing id, so for example a URI ending
                // in /42 gives 42.
                long showId = ContentUris.parseId(showUri);
                Bundle extras = (Bundle) result.state;
                Parcelable[] parcelables = extras.getParcelableArray("EPISODES");
                // A missing EPISODES array becomes an empty stream, and select keeps only Episode
                // elements, so episodes is never null, only possibly empty.
                ArchiveEpisodeLoader.Episode[] episodes = (ArchiveEpisodeLoader.Episode[]) Stream.ofNullable(parcelables)
                        .select(ArchiveEpisodeLoader.Episode.class)
                        .toArray(EpisodeArrayFactory.INSTANCE);
                SegmentsParser.Segment segment = (SegmentsParser.Segment) extras.getParcelable("SEGMENT");

                if (segment != null) {
                    int length = episodes.length;
                }

                // The segment is optional and reaches the fragment as null when the extras have
                // none.
                fragment.applyEpisodeSegments(showId, -1, episodes, segment);

                break;
            }
            case ON_POST_EXECUTE_SHOW_SELECT_PLAYLIST_DIALOG: {
                if (fragment.cancellationSignal.isCanceled()) {
                    break;
                }

                PlaylistDialogFragment.PlaylistMembershipLoader.MembershipResult result = (PlaylistDialogFragment.PlaylistMembershipLoader.MembershipResult) msg.obj;
                FragmentManager fm = fragment.getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Removing an earlier dialog under the DIALOG tag, in the same transaction that
                // shows the new one, keeps at most one playlist dialog open.
                DialogFragment previous = (DialogFragment) fm.findFragmentByTag("DIALOG");
                if (previous != null) {
                    ft.remove(previous);
                }

                String title = fragment.getString(R.string.action_add_to_woofmoo_playlist);
                PlaylistDialogFragment dialog = PlaylistDialogFragment.newInstanceWithoutPosition(
                        title, result.entries.toArray(new ContentValues[0]), true, result.extras);
                dialog.show(ft, "DIALOG");
                break;
            }
            case ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS: {
                if (fragment.cancellationSignal.isCanceled()) {
                    break;
                }

                Snackbar snackbar = null;
                // Without an anchor view the results are not read and no snackbar appears.
                View coordView = fragment.getAnchorView();
                if (coordView != null) {
                    ContentProviderResult[] results = (ContentProviderResult[]) msg.obj;
                    Stream stream = Stream.ofNullable(results);
                    // Collects the non-null result URIs into an array.
                    ObjMap mapped = new ObjMap<>(stream.iterator(), ResultUriFunction.INSTANCE);
                    ObjFilter nonNull = new ObjFilter<>(mapped, Predicate.Util.notNull());
                    ArrayList list = new ArrayList<>();
                    while (nonNull.hasNext()) {
                        list.add(nonNull.next());
                    }
                    int size = list.size();
                    // Stops with an exception before building an array for a list past the maximum
                    // array size the message refers to.
                    if (size >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }
                    // Gets an Object array of exactly size slots. Arrays.copyOf grows the empty
                    // template, or ArrayUtils.newArray builds the array when that method is
                    // missing at run time. Nothing needs copying either way, because the template
                    // is empty.
                    Object[] template = new Object[0];
                    try {
                        template = Arrays.copyOf(template, size);
                    } catch (NoSuchMethodError e) {
                        Object[] copy = (Object[]) ArrayUtils.newArray(template, size);
                        System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
                        template = copy;
                    }
                    // The array already fits the list, so toArray fills it in place.
                    Object[] items = list.toArray(template);
                    Uri[] uris = new Uri[size];
                    // Every mapped element must be a Uri, or this copy into Uri[] throws
                    // ArrayStoreException.
                    System.arraycopy(items, 0, uris, 0, size);

                    // The snackbar is shown only if at least one URI ends in an id other than -1.
                    // For example, ids [-1, 7] show it, and all -1 shows nothing.
                    boolean hasId = false;
                    Iterator iterator = Stream.of(uris).iterator();
                    while (iterator.hasNext()) {
                        long id = ContentUris.parseId((Uri) iterator.next());
                        if (id != -1L) {
                            hasId = true;
                            break;
                        }
                    }

                    if (hasId) {
                        snackbar = ProviderBatchOps.InsertSegmentsTask.createAddedSnackbar(fragment.requireContext(),
                                coordView, uris, null, fragment.cancellationSignal);
                    }
                }
                if (snackbar != null) {
                    snackbar.show();
                }
                break;
            }
            case ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS: {
                if (fragment.cancellationSignal.isCanceled()) {
                    break;
                }

                ProviderBatchOps.RemoveSegmentsTask.Result result = (ProviderBatchOps.RemoveSegmentsTask.Result) msg.obj;
                // A null result counts as zero removed. Nothing removed, or no fragment view,
                // means no snackbar.
                if ((result != null ? result.count : 0) == 0 || fragment.getView() == null) {
                    break;
                }

                Snackbar snackbar = ProviderBatchOps.RemoveSegmentsTask.createRemovedSnackbar(
                        fragment.requireContext(), fragment.getView(), result.values,
                        null, fragment.cancellationSignal);
                snackbar.show();
                break;
            }
            case ON_POST_EXECUTE_LASTFM_LOVE: {
                if (fragment.cancellationSignal.isCanceled() || fragment.getView() == null) {
                    break;
                }

                LastFmUtil.ResultHolder result = (LastFmUtil.ResultHolder) msg.obj;
                View coordView = fragment.getAnchorView();
                // With no anchor view or no result, null is passed in instead of result.data, and
                // a null response below ends the case.
                boolean good = coordView != null && result != null;
                Object response = ArrayUtils.ofNullable(good ? result.data : null).orElse(null);
                if (response == null) {
                    break;
                }

                Snackbar snackbar;
                // A JSONObject response gives the loved snackbar, built from the TITLE and ARTIST
                // extras. Any other non-null response gives the error snackbar.
                if (response instanceof JSONObject) {
                    Bundle extras = (Bundle) result.parcelable;
                    String title = extras.getString("TITLE");
                    String artist = extras.getString("ARTIST");
                    snackbar = LastFmUtil.showLovedSnackbar(fragment.requireContext(),
                            coordView, title, artist, fragment.cancellationSignal);
                } else {
                    snackbar = ArrayUtils.makeSnackbar(coordView, R.string.snackbar_lastfm_love_error,
                            coordView, 0);
                }
                snackbar.show();
                break;
            }
            default:
                throw new IllegalStateException();
        }

        // Returning true marks the message as handled, so the Handler does not also run its own
        // handleMessage.
        return true;
    }
}
