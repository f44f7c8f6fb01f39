/*
 * Pairs the shared interpolator with one Edge, both set once in the constructor and never changed.
 */
package app.anim;

import android.view.animation.Interpolator;

/**
 * Item animator that slides items in from one edge.
 */
public class SlideItemAnimator extends EdgeItemAnimator {
    public final Edge edge;

    public SlideItemAnimator(Edge edge, Interpolator interpolator) {
        super(interpolator);
        this.edge = edge;
    }
}
