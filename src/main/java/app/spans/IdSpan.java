/*
 * A clickable text span that, when clicked, calls onMenuAction on its owning fragment with the id
 * fixed at construction.
 */
package app.spans;

import android.text.style.ClickableSpan;
import android.view.View;

import app.playlist.PlaylistEntryFragment;

/**
 * A link in a text that runs the entry dialog's action with the span's id when clicked.
 */
public final class IdSpan extends ClickableSpan {
    public final int id;

    public final PlaylistEntryFragment owner;

    public IdSpan(Integer id, PlaylistEntryFragment owner) {
        // The Integer is unboxed here, so a null id throws.
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onClick(View widget) {
        owner.onMenuAction(id);
    }
}
