/*
 * Expands the FAB's action menu and is the inverse of CollapseActions. It marks the owner
 * expanded, plays the play-to-close icon animation, shows each secondary button only when it has
 * something to act on, and attaches a FloatingBehaviorListener to the bottom buttons' behavior.
 * FabClickListener supplies it to createFabAnimator.
 */
package app.player2;

import android.graphics.drawable.Animatable;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dalrato.wfmu.widget.FloatingBehavior;
import com.einzelcode.woofmoo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ExpandActions implements Runnable {
    public final ShowDialogFragment owner;

    public ExpandActions(final ShowDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final ShowDialogFragment owner = ExpandActions.this.owner;
        owner.expanded = true;
        final FloatingActionButton fab = owner.fab;
        // Unlike CollapseActions, there is no null check here: fab, both buttons and bottomButtons
        // must already exist.
        fab.setImageResource(R.drawable.avd_play_close_black_24dp);
        ((Animatable) fab.getDrawable()).start();
        // Play-now appears only while an episode fragment is shown; play-next appears only when
        // archived episodes exist.
        if (owner.isEpisodeFragmentShown()) {
            owner.playNowButton.show(null);
        } else {
            owner.playNowButton.setVisibility(View.GONE);
        }
        if (!owner.getArchivedEpisodes().isEmpty()) {
            owner.playNextButton.show(null);
        } else {
            owner.playNextButton.setVisibility(View.GONE);
        }
        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) owner.bottomButtons.getLayoutParams();
        final FloatingBehavior behavior = (FloatingBehavior) lp.getBehavior();
        behavior.listener = new FloatingBehaviorListener(owner);
    }
}
