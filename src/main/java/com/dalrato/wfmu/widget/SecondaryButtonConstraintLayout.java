/*
 * Container for a floating action button with id android.R.id.icon and a text label with id
 * R.id.label, both looked up by id on each access. show makes the container visible and lets the
 * button run its own show animation. Only once the button is shown does it bring the label in,
 * fading and scaling it from zero to full size. onFinishInflate gives the label a rounded outline
 * and clips to it.
 */
package com.dalrato.wfmu.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util2.Interpolators;
import app.util2.ViewUtils;

import com.einzelcode.woofmoo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.core.view.ViewCompat;

public final class SecondaryButtonConstraintLayout extends ConstraintLayout {

    public SecondaryButtonConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton getFloatingActionButton() {
        // requireViewById throws when no child has this id, and the cast expects that child to be
        // a FloatingActionButton.
        return (FloatingActionButton) ViewCompat.requireViewById(this, android.R.id.icon);
    }

    public TextView getLabelTextView() {
        return (TextView) ViewCompat.requireViewById(this, R.id.label);
    }

    public void show(FloatingActionButton.OnVisibilityChangedListener listener) {
        FloatingActionButton fab = getFloatingActionButton();
        TextView label = getLabelTextView();

        // Show the container, keeping the button and label hidden until the button has been shown.
        setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the space of both children in the layout, so positions
        // do not shift when they appear.
        fab.setVisibility(INVISIBLE);
        label.setVisibility(INVISIBLE);

        fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onShown(FloatingActionButton fab) {
                label.setVisibility(VISIBLE);
                // Starting from zero alpha and zero scale makes the label grow out of its pivot as
                // it fades in.
                label.setAlpha(0f);
                label.setScaleX(0f);
                label.setScaleY(0f);

                // withLayer renders the label through a hardware layer for the length of the
                // animation.
                label.animate()
                        .withLayer()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                        .setInterpolator(Interpolators.ACCELERATE_DECELERATE)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                FloatingActionButton.OnVisibilityChangedListener listener = null;
                                if (listener != null) listener.onHidden(fab);
                            }
                        });
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        {
            TextView label = getLabelTextView();
            // Clipping makes the label's content follow the rounded outline from
            // RoundRectOutlineProvider with radius 8f.
            label.setClipToOutline(true);
            label.setOutlineProvider(new ViewUtils.RoundRectOutlineProvider(8f));
        }
    }
}
