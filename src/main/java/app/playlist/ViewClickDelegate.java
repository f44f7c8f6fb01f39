package app.playlist;

import android.view.View;

public final class ViewClickDelegate
        implements View.OnClickListener {

    public final app.playlist.PlaylistEntryFragment owner;

    @Override
    public void onClick(View view) {
        // Without a listener the click does nothing; otherwise the view's window center goes to setRevealLocation
        // before notifying.
        if (owner.listener != null) {
            owner.setRevealLocation(app.util2.ViewUtils.getCenterInWindow(view));
            owner.listener.onPlayEntry(owner);
        }
    }

    public ViewClickDelegate(final app.playlist.PlaylistEntryFragment owner) {
        this.owner = owner;
    }
}
