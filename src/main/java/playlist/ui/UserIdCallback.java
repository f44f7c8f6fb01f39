/*
 * Takes a parsed CurrentUser and stores its id on the dialog. It then refreshes the buttons so New
 * can enable, and reports the id to the dialog's Callbacks.
 */
package playlist.ui;

import app.json.SpotifyAuth.JsonParsers.CurrentUser;

import com.annimon.stream.function.Consumer;

public final class UserIdCallback implements Consumer {

    public final AddToPlaylistDialog host;

    public UserIdCallback(AddToPlaylistDialog host) {
        this.host = host;
    }

    /** {@inheritDoc} */
    @Override public void accept(Object o) {
        AddToPlaylistDialog host = this.host;
        CurrentUser user = (CurrentUser) o;
        String uid = user.id;
        // Stored even when null, in which case onSaveInstanceState saves nothing.
        host.userId = uid;
        // updateButtons dereferences getDialog(), so it is skipped while getDialog() is null.
        if (host.getDialog() != null) {
            host.updateButtons();
        }

        final AddToPlaylistDialog.Callbacks callbacks;
        // Not reported when callbacks were cleared in onDetach or the id is null.
        if ((callbacks = host.callbacks) != null) { if (uid != null) {
            callbacks.onUserIdResolved(host, uid);
        }}
    }
}
