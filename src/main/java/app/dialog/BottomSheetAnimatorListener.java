/*
 * Animator update listener that passes each animated value, as an animated fraction, to the
 * MaterialShapeDrawable read from the bottom sheet behavior.
 */
package app.dialog;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.shape.MaterialShapeDrawable;

/**
 * Applies the animated value to the sheet's background.
 */
public class BottomSheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

  public final BottomSheetBehavior behavior;

  public BottomSheetAnimatorListener(BottomSheetBehavior behavior) {
    this.behavior = behavior;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // The animator must produce Float values. Any other type throws ClassCastException, and a null
    // value throws on unboxing.
    float value = (Float) animation.getAnimatedValue();
    MaterialShapeDrawable materialShapeDrawable = behavior.h;
    // When the behavior has no drawable, the frame is skipped and the animation has no visible
    // effect.
    if (materialShapeDrawable != null) {
      materialShapeDrawable.setAnimatedFraction(value);
    }
  }
}
