/*
 * Shows the user's collection folders in a single-choice dialog and reports the picked folder id
 * to a listener, taken from the parent fragment or else the activity. onCreate settles on a
 * username and either starts the folder loader at once or first fetches the identity. The identity
 * result comes back through handler and MessageHandler, and ResultConsumer then starts the loader.
 * Folders with id 0 are removed before they reach the adapter. Choosing the add row opens a
 * NewFolderDialog, and its callback posts a new folder, whose response FolderListUpdater appends
 * to the list. The handler and cancellationSignal are shared with MessageHandler and torn down
 * with the view.
 */
package app.collection2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import discogs.DiscogsRequests;
import app.util2.NetworkConnectivityUtils;
import discogs.DiscogsRequests.ModelParsers.Folder;
import discogs.DiscogsRequests.ModelParsers.UserInfo;

import com.einzelcode.woofmoo.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

import loaders.CollectionFoldersLoader;

import app.ui.listeners.ThemedActivity;

import okhttp3.RequestBody;
import okhttp3.FormBody;
import okhttp3.HttpUrl;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

/**
 * A dialog that displays the user's available Discogs collection folders.
 */
public final class FolderPickerDialog extends BaseDialogFragment implements DialogInterface.OnClickListener,
        LoaderManager.LoaderCallbacks, NewFolderDialog.NewFolderListener {
    /**
     * The ordinals are sent as Message.what, and MessageHandler maps them back with values(). The
     * order of these constants must match what callers post.
     */
    public enum MessageKind {
        ON_POST_EXECUTE_DISCOGS_GET_IDENTITY,
        ON_POST_EXECUTE_NEW_COLLECTION_FOLDER
    }

    /**
     * Set in onCreate from saved state or the argument hint, or later by ResultConsumer. It stays
     * null until an identity is known, and createArguments and onFolderCreated do nothing while it
     * is null.
     */
    public String username;
    /**
     * Created in onCreate and set to null in onDestroy. Every callback that uses it checks for
     * null first.
     */
    public FolderAdapter adapter;
    public FolderPickerListener listener;

    /**
     * Request results are delivered as messages to MessageHandler. This Handler constructor binds
     * to the looper of the thread that creates the fragment.
     */
    public final Handler handler = new Handler(new MessageHandler(this));
    /**
     * One signal covers every request this dialog starts. Once it is cancelled in onDestroyView it
     * cannot be reset, so later messages are ignored and onFolderCreated sends nothing.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    public static interface FolderPickerListener extends ThemedActivity.PreferencesProvider {
        void onFolderSelected(FolderPickerDialog fragment, long folderId);
        void onResultLoaded(FolderPickerDialog fragment, UserInfo result);
    }

    @Override
    public Loader<List<Folder>> onCreateLoader(final int loaderId, final Bundle args) {
        // Reads the key that createArguments writes.
        final String username = args.getString("IDENTITY_USERNAME");
        final ThemedActivity.PreferencesProvider pp = this.listener;
        // Preferences are null when no listener is attached.
        final SharedPreferences preferences = pp == null ? null : pp.getPreferences();
        return new CollectionFoldersLoader(requireContext(), false, preferences, username);
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        final List<Folder> folders = (List<Folder>) data;
        final FolderAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        // A null result becomes an empty stream. The folder with id 0 is then filtered out, and
        // the rest are collected into an unmodifiable list.
        Stream stream = Stream.ofNullable(folders);
        stream = stream.filterNot(IsDefaultFolderPredicate.INSTANCE);
        final List<Folder> adapterFolders = (List<Folder>) stream.collect(Collectors.toUnmodifiableList());
        adapter.setFolders(adapterFolders);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        final FolderAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        // Setting null drops the row count to zero, which also hides the add row.
        adapter.setFolders(null);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // select keeps only FolderPickerListener instances and drops nulls. The parent fragment
        // therefore takes precedence over the activity, and the listener is null if neither
        // implements the interface.
        this.listener = (FolderPickerListener) Stream.of(new Object[] { getParentFragment(), getActivity() })
                .select(FolderPickerListener.class).findFirst().orElse(null);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), 0);

        builder.setTitle(R.string.title_select_collection_folder);
        // no item is checked initially
        builder.setSingleChoiceItems(this.adapter, -1, this);

        return builder.create();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        // The NEW_FOLDER_ALLOWED flag decides whether the adapter adds the add row.
        this.adapter = new FolderAdapter(requireContext(), arguments.getBoolean("NEW_FOLDER_ALLOWED"));

        // restore the saved username or fall back to the supplied hint,
        // then load the user's collection folders
        this.username = savedInstanceState == null ? null : savedInstanceState.getString("IDENTITY_USERNAME");
        Stream stream = Stream.of(new String[] { this.username,
                arguments.getString("IDENTITY_USERNAME_HINT") });
        // Nulls are removed so that findFirst prefers the saved name and falls back to the hint.
        // For example, with no saved state and a hint of "a", the username becomes "a".
        stream = stream.withoutNulls();
        final String username = (String) stream.findFirst().orElse(null);
        this.username = username;
        if (username == null) {
            // The result is posted to handler with the identity message kind. ResultConsumer then
            // sets the username and starts the loader.
            DiscogsRequests.fetchIdentityFromDefaults(requireContext(), this.cancellationSignal,
                    this.handler, MessageKind.ON_POST_EXECUTE_DISCOGS_GET_IDENTITY.ordinal(), null);
        } else {
            final Bundle loaderArgs = createArguments();
            // Never null here, because username was checked just above.
            if (loaderArgs != null) {
                // Loader id 0 is also used by ResultConsumer. initLoader reuses an existing loader
                // with that id instead of creating a new one.
                LoaderManager.getInstance(this).initLoader(0, loaderArgs, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final String username = this.username;
        if (username != null) {
            // Stored only when known. A restored dialog without a saved name falls back to the
            // hint or fetches the identity again.
            outState.putString("IDENTITY_USERNAME", username);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending result messages and cancels running requests. Messages already dispatched
        // find the signal cancelled and do nothing.
        handler.removeCallbacksAndMessages(null);
        cancellationSignal.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final FolderAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        final AlertDialog alertDialog = (AlertDialog) dialog;
        final ListView listView = alertDialog.getListView();
        // In single-choice mode the clicked row is already checked when this callback runs.
        // INVALID_POSITION means nothing is checked.
        final int position = listView.getCheckedItemPosition();
        if (position != ListView.INVALID_POSITION) {
            switch (adapter.getItemKind(position)) {
                case FOLDER:
                    final FolderPickerListener listener = this.listener;
                    if (listener != null) {
                        final Folder folder = adapter.getFolder(position);

                        // callback
                        listener.onFolderSelected(this, folder.id);
                    }
                    break;
                case NEW_FOLDER:
                    // return the item to the unselected state
                    listView.setItemChecked(position, false);

                    // ask the user for the custom name of the new folder
                    final FragmentManager fragmentManager = getChildFragmentManager();
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // Any earlier name dialog is removed in the same transaction, so only one is
                    // shown under the "DIALOG" tag.
                    final DialogFragment oldDialogFragment =
                            (DialogFragment) fragmentManager.findFragmentByTag("DIALOG");
                    if (oldDialogFragment != null) {
                        transaction.remove(oldDialogFragment);
                    }

                    final Bundle arguments = new Bundle(1);
                    NewFolderDialog newFolderDialog = new NewFolderDialog();
                    newFolderDialog.setArguments(arguments);

                    // show adds the fragment to the transaction and commits it.
                    newFolderDialog.show(transaction, "DIALOG");
                    return;
                default:
                    throw new IllegalStateException();
            }

            // Reached only for folder rows, because the add row returns earlier.
            dismiss();
        }
    }

    public final Bundle createArguments() {
        // Returns null while the username is unknown, and both callers check for null before
        // starting the loader.
        if (username == null) return null;
        final Bundle arguments = new Bundle(1);
        arguments.putString("IDENTITY_USERNAME", username);
        return arguments;
    }

    @Override
    public void onFolderCreated(final NewFolderDialog dialog, final CharSequence name) {
        if (this.username == null) {
            // we can't create a folder now
            return;
        }
        final Context context = requireContext();
        final CancellationSignal cancellationSignal = this.cancellationSignal;
        final String username = this.username;
        final String folderName = name == null ? null : name.toString();
        final Handler handler = this.handler;
        // Nothing is sent, and nothing is reported, when there is no network connection or the
        // signal has been cancelled.
        if ((cancellationSignal == null || !cancellationSignal.isCanceled())
                && NetworkConnectivityUtils.isConnected(context)) {
            // Builds the path users/{username}/collection/folders. addPathSegment encodes the
            // username as a single segment.
            final HttpUrl.Builder url = DiscogsRequests.createDiscogsApiUrlBuilder();
            url.addPathSegment("users");
            url.addPathSegment(username);
            url.addPathSegment("collection");
            url.addPathSegment("folders");
            final RequestBody body;
            if (folderName == null) {
                // an empty form body when no name was given
                body = new FormBody.Builder().build();
            } else {
                // The name is sent as a form field, which the request's OAuth signature covers.
                body = new FormBody.Builder().add("name", folderName).build();
            }
            final DiscogsRequests.ApiRequestTask.ApiRequest request =
                    new DiscogsRequests.ApiRequestTask.ApiRequest(url.build(), "POST", body);
            // The response is not cached, and the request is signed as the user.
            request.cacheable = false;
            request.setAuthType(DiscogsRequests.ApiRequestTask.ApiRequest.AuthType.USER);
            final DiscogsRequests.ApiRequestTask task = new DiscogsRequests.ApiRequestTask(context, cancellationSignal);
            task.extras = null;
            // The result returns through handler with the new-folder message kind. MessageHandler
            // then parses it and appends the folder.
            task.setCallback(handler, MessageKind.ON_POST_EXECUTE_NEW_COLLECTION_FOLDER.ordinal());
            // Runs on the shared thread pool instead of the serial executor, so it does not wait
            // behind other tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new DiscogsRequests.ApiRequestTask.ApiRequest[] { request });
        }
    }

    public FolderPickerDialog() {
        super();
    }
}
