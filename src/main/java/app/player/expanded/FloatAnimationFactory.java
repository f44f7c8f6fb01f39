/*
 * Builds, for each view, a spring animation that pulls its translationY back to 0. The alpha given
 * at construction is used as the start velocity. A damping ratio of 0.5 is below 1, so the view
 * overshoots and bounces before it settles. The index argument is not used.
 */
package app.player.expanded;

import android.view.View;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import com.annimon.stream.function.IndexedFunction;

public final class FloatAnimationFactory implements IndexedFunction<Object, SpringAnimation> {

    public final float alpha;

    public FloatAnimationFactory(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public SpringAnimation apply(int index, Object o) {
        float alpha = this.alpha;
        View item = (View) o;
        SpringAnimation item_ = new SpringAnimation(item, DynamicAnimation.TRANSLATION_Y, 0.0F);
        item_.setStartVelocity(alpha);
        item_.getSpring().setDampingRatio(0.5F);
        return item_;
    }
}
