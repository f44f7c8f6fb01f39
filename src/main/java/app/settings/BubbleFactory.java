/*
 * Maps a DynamicAnimation view property to a new SpringAnimation on the fragment's logoView with
 * final position 1.0. Stiffness 50 and damping ratio 0.2 match SpringForce's very-low stiffness
 * and high-bouncy damping, so the logo overshoots and oscillates before it settles.
 */
package app.settings;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import com.annimon.stream.function.Function;

public final class BubbleFactory implements Function {
    public final AboutFragment fragment;

    public BubbleFactory(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object apply(Object o) {
        DynamicAnimation.ViewProperty property = (DynamicAnimation.ViewProperty) o;
        SpringAnimation animation = new SpringAnimation(fragment.logoView, property, 1.0F);
        SpringForce spring = animation.getSpring();
        spring.setStiffness(50.0F);
        spring.setDampingRatio(0.2F);

        return animation;
    }
}
