/*
 * When an animation ends, hides the caption and then asks the layout's floating action button to
 * hide, passing along the stored visibility callback.
 */
package app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

import com.dalrato.wfmu.widget.SecondaryButtonConstraintLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabHideAnimatorListener extends AnimatorListenerAdapter {
    /** The hidden caption */
    public final TextView caption;
    public final SecondaryButtonConstraintLayout layout;

    public final FloatingActionButton.OnVisibilityChangedListener hideCallback;

    public FabHideAnimatorListener(SecondaryButtonConstraintLayout layout,
                            TextView caption, FloatingActionButton.OnVisibilityChangedListener hideCallback) {
        super();
        this.layout = layout;
        this.caption = caption;
        this.hideCallback = hideCallback;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // onAnimationEnd also runs after a cancel, so a cancelled animation still hides both. GONE
        // frees the caption's layout space before the button starts its own hide.
        caption.setVisibility(View.GONE);
        layout.getFloatingActionButton().hide(hideCallback);
    }
}
