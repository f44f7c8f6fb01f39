/*
 * Toggles the FAB menu on click: an expanded menu collapses through the owner, while a collapsed
 * one starts the owner's FAB animator carrying an ExpandActions.
 */
package app.player2;

import android.animation.Animator;
import android.view.View;

public final class FabClickListener implements View.OnClickListener {
    public final ShowDialogFragment owner;

    public FabClickListener(final ShowDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        final ShowDialogFragment owner = this.owner;
        if (owner.expanded) {
            owner.collapseFab();
        } else if (!owner.expanded) {
            final Animator fabAnimator = owner.createFabAnimator(true, new ExpandActions(owner));
            // With no animator, nothing runs and the menu stays collapsed.
            if (fabAnimator != null) {
                fabAnimator.start();
            }
        }
    }
}
