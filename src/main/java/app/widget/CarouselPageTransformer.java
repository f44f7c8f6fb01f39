/*
 * ViewPager calls transformPage for every attached page on each scroll frame, with position 0 for
 * the centred page and -1 or 1 for its neighbours. The public fields are read on every call, so a
 * change applies from the next frame.
 */
package app.widget;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

/**
 * Parallax for the carousel pages: a page that scrolls off or in lags behind the pager by amount
 * percent of its width, eased by the interpolator. Disabled, pages scroll with the pager.
 */
public final class CarouselPageTransformer implements ViewPager.PageTransformer {
    public boolean enabled;
    /**
     * Percent of the page width, 0 to 100.
     */
    public float amount;
    public Interpolator interpolator;

    @Override
    public void transformPage(View page, float position) {
        // Pages a full width or more away, and every page while disabled, return to translation 0,
        // so no offset from an earlier frame lingers.
        if (!enabled || position <= -1F || position >= 1F) {
            page.setTranslationX(0F);
            return;
        }
        final float offset = Math.abs(position);
        final float fraction = interpolator == null ? offset : interpolator.getInterpolation(offset);
        // Against the scroll direction, so the page moves slower than the pager.
        page.setTranslationX(-Math.signum(position) * fraction * page.getWidth() * amount / 100F);
    }
}
