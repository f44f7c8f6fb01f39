/*
 * Shared click listener that does nothing; ToolbarMenuListener gives it to the snackbar undo
 * action.
 */
package app.player.expanded;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {
    public static final EmptyClickListener instance = new EmptyClickListener();

    @Override
    public final void onClick(View v) { }
}
