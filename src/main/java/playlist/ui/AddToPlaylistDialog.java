/*
 * Shows the user's playlists as a single-choice list and lets them add to one or create a new one.
 * onCreate builds the adapter and looks for the user id in saved state, then in Callbacks, then
 * through a network fetch whose result returns via handler and ResultHandler. It then starts
 * loader 0, whose pages onLoadFinished hands to the adapter. As the adapter binds its last loaded
 * row it calls onLoadMore, which moves the loader's offset and forces a reload. The New button,
 * wired in onStart, opens CreatePlaylistDialog; onPlaylistCreated posts the new playlist, and its
 * result restarts the loader. onDestroyView cancels the shared signal, which stops all later
 * result handling.
 */
package playlist.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.json.SpotifyAuth;
import app.json.SpotifyAuth.JsonParsers.PlaylistPage;
import app.json.SpotifyAuth.JsonParsers.PlaylistSimple;
import app.spotify.loader.PagedLoader;
import app.spotify.loader.PagedLoader.PageCollection;
import app.spotify.loader.UserPlaylistsLoader;
import app.util2.MediaTypes;

import com.einzelcode.woofmoo.R;

import androidx.appcompat.app.AppCompatDialogFragment;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.preference.PreferenceManager;

import okhttp3.RequestBody;
import okhttp3.HttpUrl;

import com.annimon.stream.Stream;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AddToPlaylistDialog extends AppCompatDialogFragment
    implements LoaderManager.LoaderCallbacks,
               DialogInterface.OnClickListener, PlaylistAdapter.AdapterHost,
               CreatePlaylistDialog.OnPlaylistCreatedListener {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * The ordinals double as Message.what for background results, and ResultHandler maps them back
     * with values(), so reordering the constants swaps which branch handles a result. The user
     * fetch in onCreate passes 0, the ordinal of ON_POST_EXECUTE_GET_USER_PROFILE.
     * onPlaylistCreated passes ON_POST_EXECUTE_CREATE_PLAYLIST.ordinal(), which is 1.
     */
    public enum Step { ON_POST_EXECUTE_GET_USER_PROFILE,
                       ON_POST_EXECUTE_CREATE_PLAYLIST }

    /**
     * Set to null in onDestroy, so every use checks it for null first.
     */
    public PlaylistAdapter adapter;
    /**
     * Null until resolved. While null, the New button is disabled, onPlaylistCreated sends nothing
     * and the adapter enables every row.
     */
    public String userId;

    /**
     * The parent fragment when it implements Callbacks, else the activity when it does, else null.
     */
    public AddToPlaylistDialog.Callbacks callbacks;

    /**
     * Background results come back through this handler to ResultHandler. onDestroyView drops any that are
     * still queued.
     */
    public final Handler handler = new Handler(new ResultHandler(this));
    /**
     * One signal is shared by every request. A CancellationSignal cannot be reset, so once onDestroyView
     * cancels it, no further results are handled and no playlist is created.
     */
    public final CancellationSignal cancellation = new CancellationSignal();

    /**
     * resolveUserId is asked in onCreate only when no id was restored. onUserIdResolved follows a
     * successful profile fetch. onPlaylistItemSelected reports the playlist picked with Add,
     * always with songPos -1.
     */
    public interface Callbacks {
        String resolveUserId(AddToPlaylistDialog dialog);
        void onUserIdResolved(AddToPlaylistDialog dialog, String userId);

        void onPlaylistItemSelected(AddToPlaylistDialog dialog, PlaylistSimple item, int songPos);
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onAttach(Context context) {
        super.onAttach(context);
        // select keeps only instances of Callbacks, so a null parent fragment is skipped, and the
        // parent wins over the activity when both qualify.
        callbacks = (Callbacks) Stream.of(new Object[] {getParentFragment(), getActivity()})
                .select(Callbacks.class)
                .findFirst()
                .orElse(null);
    }

    /** {@inheritDoc} */
    @Override @MainThread public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext(), 0);
        dialog.setTitle(R.string.action_add_to_spotify_playlist);
        // Starting at -1 leaves no row checked, so Add stays disabled until a row click reaches
        // onClick with which set to that row's position.
        dialog.setSingleChoiceItems(adapter, -1, this);
        // No listener here; onStart sets one on the button itself instead.
        dialog.setNeutralButton(R.string.action_new_spotify_playlist, null);
        dialog.setNegativeButton(android.R.string.cancel, this);
        dialog.setPositiveButton(R.string.action_add, this);
        return dialog.create();
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the loader starts so onLoadFinished has an adapter to fill.
        adapter = new PlaylistAdapter(this);
        final Bundle args;
        // A restored id skips both the callbacks and the network fetch below.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("CURRENT_USER_ID");
        }

        if (this.userId == null) {
            final Callbacks callbacks;
            if ((callbacks = this.callbacks) != null) {
                // Asked only when no id was restored, and it may still return null.
                this.userId = callbacks.resolveUserId(this);
            }
        }

        // Reached only when neither source gave an id. The reply is posted to handler with what 0,
        // handled as ON_POST_EXECUTE_GET_USER_PROFILE, and it sets userId through UserIdCallback.
        if ((this.userId) == null) {
            final Context context = requireContext();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                SpotifyAuth.fetchCurrentUser(context, cancellation, preferences, handler, 0, null);
            }
        }

        // Empty args let onCreateLoader keep the loader's own offset and limit.
        if ((args = Bundle.EMPTY) != null) {
            LoaderManager.getInstance(this).initLoader(0, args, this);
        }
    }

    /** {@inheritDoc} */
    @NonNull @Override @MainThread
    public Loader<PageCollection<PlaylistPage>> onCreateLoader(int id, Bundle args) {
        // A fresh loader is built for each init or restart. OFFSET and LIMIT in args, when
        // present, override its starting window.
        PagedLoader<PlaylistPage> loader = new UserPlaylistsLoader(requireContext(), false, null);
        if (args.containsKey("OFFSET")) { loader.setOffset(args.getInt("OFFSET")); }
        if (args.containsKey("LIMIT")) { loader.setLimit(args.getInt("LIMIT")); }
        return loader;
    }

    /**
     * Needs the dialog to exist, since getDialog() is cast and used without a null check. Add is
     * enabled only while a row is checked. New is enabled only once userId is known, because
     * creating a playlist needs it.
     */
    public final void updateButtons() {
        final AlertDialog dialog = (AlertDialog) this.getDialog();
        final Button positive;
        if ((positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)) != null) {
            final ListView listView = dialog.getListView();
            positive.setEnabled(listView.getCheckedItemCount() > 0);
        }

        final Button neutral;
        if ((neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)) != null) {
            neutral.setEnabled(userId != null);
        }
    }

    @Override @MainThread
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String userId;
        // Only a resolved id is saved. onCreate restores it before asking callbacks or the network.
        if ((userId = this.userId) != null) {
            outState.putString("CURRENT_USER_ID", userId);
        }
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onLoadFinished(Loader loader, Object result) {
        // Compared by reference, so handing back the same collection object does not notify the
        // list again.
        final PageCollection<PlaylistPage> data = (PageCollection<PlaylistPage>) result;
        PlaylistAdapter adapter;
        if ((adapter = this.adapter) != null) {
            if (data != adapter.pages) {
                this.adapter.pages = data;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** {@inheritDoc} */
    @NonNull @Override @MainThread
    public Fragment getFragment() {
        // The adapter uses this fragment for its context and its image request manager.
        return this;
    }

    /** {@inheritDoc} */
    @Nullable @Override @MainThread
    public String getCurrentUserId() {
        return userId;
    }

    /** {@inheritDoc} */
    @Override @MainThread
    public void onLoadMore(int index, int historySize) {
        // Computes the next page's offset from the current page size. With pages of 20 and
        // historySize 1, offset = (1 + 1) * 20 = 40. With no adapter or no pages yet, limit stays
        // 0 and nothing is requested.
        int limit;
        final UserPlaylistsLoader loader = (UserPlaylistsLoader) LoaderManager.getInstance(this).getLoader(0);

        if (loader != null) {
            final PlaylistAdapter adapter;
            if ((adapter = this.adapter) == null) { limit = 0; }
                else { final PageCollection<PlaylistPage> pages;
                       if ((pages = adapter.pages) == null) { limit = 0; }
                          else { limit = pages.getPageSize(); }
            }

            if (limit != 0) {
                final int offset = (historySize + 1) * limit;

                // The reload is forced only when setOffset returns true and the loader is started.
                if (loader.setOffset(offset)) {
                    if (loader.isStarted()) {
                        loader.onForceLoad();
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override @MainThread
    public void onLoaderReset(Loader loader) {
        // Clearing pages makes getCount return 0, so the list empties before the loader's data
        // becomes unavailable.
        PlaylistAdapter adapter;
        if ((adapter = this.adapter) != null) {
            if (adapter.pages != null) {
                this.adapter.pages = null;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onClick(DialogInterface dialog, int which) {
        // which is a button constant for button presses, or the row position for clicks in the
        // single-choice list.
        switch (which) {
            // New is handled by the listener set in onStart, so this case is not expected to be
            // reached.
            case DialogInterface.BUTTON_NEUTRAL: {
                throw new IllegalStateException();
            }

            // Nothing to do; the dialog closes on its own after a button click.
            case DialogInterface.BUTTON_NEGATIVE: break;
            case DialogInterface.BUTTON_POSITIVE: {
                final PlaylistAdapter adapter;
                if ((adapter = this.adapter) != null) {
                    final int pos;
                    // -1 means no row is checked.
                    if ((pos = ((AlertDialog) dialog).getListView()
                            .getCheckedItemPosition()) != -1) {
                        PlaylistSimple item = (PlaylistSimple) adapter.getItem(pos);
                        final Callbacks callbacks;
                        if ((callbacks = this.callbacks) != null) {
                            // The selection is reported and the dialog dismissed only when a
                            // Callbacks receiver was found.
                            callbacks.onPlaylistItemSelected(this, item, -1);
                            dismiss();
                        }
                    }
                }
                break;
            }
            default: {
                // A row was checked, so Add can now be enabled.
                updateButtons();
            }
        }
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onDestroy() {
        // Later loader callbacks see null and leave the list alone.
        adapter = null; super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onDestroyView() {
        super.onDestroyView();
        // Drops queued results, then cancels the signal. A result posted after this is still
        // ignored, because ResultHandler checks the signal.
        handler.removeCallbacksAndMessages(null);
        cancellation.cancel();
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onDetach() {
        super.onDetach();
        // Cleared in onDetach. Selections and id reports stop after this.
        callbacks = null;
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onPlaylistCreated(
            CreatePlaylistDialog dialog, CharSequence title, boolean isPrivate) {
        // Sends a request only when the signal is live, userId is known and SpotifyAuth reports a
        // connected account; otherwise nothing is sent. For title "Road trip" with private
        // checked, the body is {"name":"Road trip","public":false,"collaborative":false}. The
        // result reaches handler with what 1, and ResultHandler then restarts the loader so the
        // list is reloaded.
        final CancellationSignal cancellation = this.cancellation;
        final Handler handler = this.handler;
        if (!cancellation.isCanceled()) { if ((userId) != null) {
            final Context ctx = this.requireContext();

            if (!cancellation.isCanceled() && SpotifyAuth.hasConnectedAccount(ctx)) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("name", title.toString());
                    Boolean isPublic = !isPrivate;
                    if (isPublic != null) {
                        jo.put("public", isPublic.booleanValue());
                    }
                    Boolean isCollaborative = Boolean.FALSE;
                    if (isCollaborative != null) {
                        jo.put("collaborative", false);
                    }
                } catch (JSONException never) { return; }
                RequestBody body = RequestBody.create(
                        MediaTypes.JSON_TYPE, jo.toString());

                HttpUrl request;
                final HttpUrl.Builder uri =
                        SpotifyAuth.createSpotifyApiUrlBuilder();
                // The path becomes users/<userId>/playlists under the base from
                // createSpotifyApiUrlBuilder; addPathSegment encodes the id.
                uri.addPathSegment("users");
                uri.addPathSegment(userId);
                uri.addPathSegment("playlists");
                request = uri.build();

                SpotifyAuth.RequestTask.ApiRequest apiRequest = new SpotifyAuth.RequestTask.ApiRequest(request, "POST", body);
                apiRequest.authenticated = true;
                // The task gets the dialog's signal, and its result is posted to handler under
                // ON_POST_EXECUTE_CREATE_PLAYLIST.
                SpotifyAuth.RequestTask task = new SpotifyAuth.RequestTask(ctx, cancellation);
                task.extras = null;
                task.setCallback(handler, Step.ON_POST_EXECUTE_CREATE_PLAYLIST.ordinal());
                // Uses the parallel thread pool rather than AsyncTask's serial executor, so it
                // does not queue behind other tasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiRequest);
            }
        }}
    }

    /** {@inheritDoc} */
    @Override @MainThread public void onStart() {
        // Buttons are read after super.onStart, because the dialog has been shown there and
        // getButton can return them.
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();

        Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Setting the listener on the Button itself replaces the dialog's own click handling. A
        // New press therefore does not close this dialog while CreatePlaylistDialog opens.
        neutral.setOnClickListener(
                new CreatePlaylistClickListener(this));

        // Sets the initial enabled state, since the user id may already be known.
        updateButtons();
    }

}
