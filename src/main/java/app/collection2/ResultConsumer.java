/*
 * Takes a loaded UserInfo, tells the dialog's listener if one is attached, and then stores the
 * username on the dialog and starts its folder loader. The username must be set first, because
 * createArguments returns null without it.
 */
package app.collection2;

import androidx.loader.app.LoaderManager;

import discogs.DiscogsRequests.ModelParsers.UserInfo;
import com.annimon.stream.function.Consumer;

/**
 * A consumer that notifies its host dialog fragment when a user's identity
 * has been loaded.
 */
public final class ResultConsumer implements Consumer {
    public final FolderPickerDialog fragment;

    @Override
    public final void accept(final Object o) {
        final FolderPickerDialog fragment = this.fragment;
        final UserInfo result = (UserInfo) o;
        final FolderPickerDialog.FolderPickerListener listener = fragment.listener;
        if (listener != null) {
            listener.onResultLoaded(fragment, result);
        }

        fragment.username = result.username;
        LoaderManager.getInstance(fragment).initLoader(0, fragment.createArguments(), fragment);
    }

    public ResultConsumer(final FolderPickerDialog fragment) {
        super();
        this.fragment = fragment;
    }
}
