/*
 * Handles link clicks in an EmptyFrameLayout for a QueueFragment; the refresh action reloads the
 * queue.
 */
package app.playback2;

import android.view.View;

import androidx.annotation.NonNull;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

import java.util.Objects;

public final class RefreshInteractionListener implements EmptyFrameLayout.OnInteractionListener {

    public final QueueFragment owner;

    public RefreshInteractionListener(QueueFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onLinkClicked(View view, @NonNull String actionId) {
        Objects.requireNonNull(this.owner);
        // Only the refresh action id is accepted; any other id throws IllegalStateException.
        switch (actionId) {
            case "refresh":
                owner.refreshQueue();
                break;
            default:
                throw new IllegalStateException();
        }
    }
}
