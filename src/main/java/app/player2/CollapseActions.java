/*
 * Collapses the FAB's action menu. It marks the owner collapsed, plays the close-to-play icon
 * animation, fades and shrinks the labels of the play-now and play-next buttons, and detaches the
 * listener that ExpandActions installed on the bottom buttons' FloatingBehavior.
 */
package app.player2;

import android.graphics.drawable.Animatable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dalrato.wfmu.widget.FloatingBehavior;
import com.dalrato.wfmu.widget.SecondaryButtonConstraintLayout;
import com.einzelcode.woofmoo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.util2.Interpolators;
import app.widget.FabHideAnimatorListener;
import com.annimon.stream.Stream;

public final class CollapseActions implements Runnable {
    public final ShowDialogFragment owner;

    public CollapseActions(final ShowDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final ShowDialogFragment owner = CollapseActions.this.owner;
        // The flag is cleared first, so FabClickListener expands on the next tap even if the views
        // below are absent.
        owner.expanded = false;
        final FloatingActionButton fab = owner.fab;
        if (fab != null) {
            fab.setImageResource(R.drawable.avd_close_play_black_24dp);
            ((Animatable) fab.getDrawable()).start();
        }
        final Stream<SecondaryButtonConstraintLayout> s1 = Stream.of(
                new SecondaryButtonConstraintLayout[]{owner.playNowButton, owner.playNextButton});
        // Null buttons are dropped, so only buttons that exist get a label animation.
        final Stream<SecondaryButtonConstraintLayout> s2 = s1.withoutNulls();
        while (s2.iterator().hasNext()) {
            final SecondaryButtonConstraintLayout item = s2.iterator().next();
            final TextView textView = item.getLabelTextView();
            // Shrinks and fades the label to zero over the platform's medium animation time.
            textView.animate().withLayer().alpha(0f).scaleX(0f).scaleY(0f)
                    .setDuration(item.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .setInterpolator(Interpolators.FAST_OUT_LINEAR_IN)
                    .setListener(new FabHideAnimatorListener(item, textView, null));
        }
        final LinearLayout bottomLayout = owner.bottomButtons;
        if (bottomLayout != null) {
            final FloatingBehavior behavior =
                    (FloatingBehavior) ((CoordinatorLayout.LayoutParams) bottomLayout.getLayoutParams()).getBehavior();
            // Clearing the listener undoes the FloatingBehaviorListener that ExpandActions
            // attached.
            behavior.listener = null;
        }
    }
}
