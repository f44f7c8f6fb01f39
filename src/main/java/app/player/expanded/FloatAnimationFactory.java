package app.player.expanded;

import android.view.View;

/**
 * Builds a new object for each view on every call. The index is ignored, so every view gets the
 * same alpha.
 */
public final class FloatAnimationFactory implements w1.k_2 {

    public final float alpha;

    public FloatAnimationFactory(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public Object a(int index, Object o) {
        float alpha = this.alpha;
        View item = (View) o;
        u0.d_2 item_ = new u0.d_2(item, u0.b_2.l, 0.0F);
        item_.a_4 = alpha;
        item_.s.a(0.5F);
        return item_;
    }
}
