/*
 * Static view helpers: nudging fading scroll bars into view, window coordinates, chained id
 * lookup, and animated background tint and visibility. Also holds a Parcelable wrapper for a
 * sparse array of saved states and two outline providers shaped to the view's current bounds.
 */
package app.util2;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import java.util.Objects;

import com.annimon.stream.OptionalInt;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.function.IntPredicate;
import com.annimon.stream.IntStream;
import com.google.android.material.animation.ArgbEvaluatorCompat;

public final class ViewUtils {
    /** Scrolls one step and back on each scrollable axis so that fading scroll bars are shown. */
    public static void nudgeScrollBars(View view) {
        // Shared empty result used when neither direction can scroll.
        final OptionalInt none = OptionalInt.empty();
        // Only fading scroll bars need waking; bars that never fade return here untouched.
        if (!view.isScrollbarFadingEnabled()) return;
        if (view.isVerticalScrollBarEnabled()) {
            // Tries 1 before -1, taking the first direction canScrollVertically accepts; a view at
            // its end scrolls -1 then +1, ending where it began.
            final IntStream directions = IntStream.of(1, -1);
            final IntPredicate canScroll = view::canScrollVertically;
            final IntFilter scrollable = new IntFilter(directions.iterator(), canScroll);
            // IntFilter yields only accepted directions, so no next value means the view cannot
            // scroll either way and nothing moves.
            final OptionalInt dy = scrollable.hasNext() ? OptionalInt.of(scrollable.nextInt()) : none;
            if (dy.isPresent()) {
                // Scrolling one pixel and straight back leaves the offset unchanged, while the
                // scroll change itself awakens the bars.
                view.scrollBy(0, dy.getAsInt());
                view.scrollBy(0, -dy.getAsInt());
            }
        }
        if (view.isHorizontalScrollBarEnabled()) {
            // Same probe for the horizontal axis with canScrollHorizontally.
            final IntStream directions = IntStream.of(1, -1);
            final IntPredicate canScroll = view::canScrollHorizontally;
            final IntFilter scrollable = new IntFilter(directions.iterator(), canScroll);
            final OptionalInt dx = scrollable.hasNext() ? OptionalInt.of(scrollable.nextInt()) : none;
            if (dx.isPresent()) {
                view.scrollBy(dx.getAsInt(), 0);
                view.scrollBy(-dx.getAsInt(), 0);
            }
        }
    }

    /**
     * Single-state arrays for state lookups; the negated attribute in STATE_NOT_ENABLED matches a
     * view that is not enabled.
     */
    public static final int[] STATE_CHECKED = {android.R.attr.state_checked};

    public static final int[] STATE_NOT_ENABLED = {-android.R.attr.state_enabled};

    public static final int[] STATE_ACTIVATED = {android.R.attr.state_activated};

    /**
     * Uses integer halves: a view 101 px wide at window x 20 gives center x 70.
     */
    public static Point getCenterInWindow(View v) {
        final int[] windowCoords = new int[2];
        v.getLocationInWindow(windowCoords);
        return new Point(
                windowCoords[0] + (v.getWidth() / 2),
                windowCoords[1] + (v.getHeight() / 2)
        );
    }

    /** @return the location in the window, moved by the given offset. */
    public static PointF getOffsetLocation(View v, float dx, float dy) {
        // Top-left corner in window coordinates, shifted by dx and dy as floats.
        final int[] windowCoords = new int[2];
        v.getLocationInWindow(windowCoords);
        return new PointF(windowCoords[0] + dx, windowCoords[1] + dy);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T extends View> T findDescendant(@NonNull View v, @IdRes int... viewIds) {
        // Each id is looked up under the view found by the previous one, so the ids form a path
        // downward; requireViewById throws when a step is not found, and with no ids v itself is
        // returned.
        for (int viewId : viewIds) {
            v = ViewCompat.requireViewById(v, viewId);
        }
        // Unchecked cast: a wrong T only fails where the caller uses the result.
        return (T) v;
    }

    /**
     * Animates the background tint from its current default color to the default color of
     * {@code color}. A missing list counts as {@link Color#TRANSPARENT}.
     */
    public static void setBackgroundTintAnimated(View v, ColorStateList color) {
        final ColorStateList oldBackground = v.getBackgroundTintList();
        // Skips when the lists are equal or share a default color, so repeating the same color
        // starts no animation.
        if (Objects.equals(oldBackground, color)
                || (oldBackground != null && color != null
                && oldBackground.getDefaultColor() == color.getDefaultColor())) {
            return;
        }
        // Animates between default colors only, other states in the lists being ignored;
        // ArgbEvaluatorCompat blends the two ARGB ints frame by frame.
        final ValueAnimator a = ValueAnimator.ofObject(ArgbEvaluatorCompat.getInstance(),
                oldBackground != null ? oldBackground.getDefaultColor() : Color.TRANSPARENT,
                color != null ? color.getDefaultColor() : Color.TRANSPARENT);
        // BackgroundTintUpdater receives the animated color on each frame.
        a.addUpdateListener(new BackgroundTintUpdater(v));
        a.start();
    }

    public static void setVisibilityAnimated(View v, int visibility, boolean animated) {
        final ViewPropertyAnimator animate = v.animate();
        // Cancels any running animation so two fades do not compete, and so a pending start or
        // end action cannot override this request.
        animate.cancel();

        // Same visibility means nothing to toggle, but an animated request to show still brings a
        // partly faded view back to full alpha.
        if (v.getVisibility() == visibility) {
            if (animated && visibility == View.VISIBLE) {
                // Returns to full alpha if a fade-out was cut short.
                animate.withLayer().alpha(1).start();
            }
            return;
        }

        // The action is either run at once or attached to the animation below.
        final Runnable action = new app.util2.VisibilitySetter(v, visibility);
        if (!animated) {
            action.run();
            return;
        }

        final boolean animate_in = visibility == View.VISIBLE;
        // Showing sets visibility at the start so the fade-in can be seen; hiding sets it at the
        // end so the fade-out plays before the view disappears.
        if (animate_in) {
            animate.withStartAction(action);
        } else {
            animate.withEndAction(action);
        }

        // withLayer draws the fade on a hardware layer for its duration.
        animate.withLayer()
                .alpha(animate_in ? 1 : 0)
                .start();
    }

    /**
     * Parcelable wrapper for a SparseArray of Parcelable states keyed by int.
     */
    public static final class SavedState implements Parcelable {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public final SparseArray<Parcelable> states;

        public SavedState(@NonNull SparseArray<Parcelable> states) {
            this.states = states;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Copies into a SparseArray<Object> because Parcel.writeSparseArray takes that type.
            final int size = states.size();
            final SparseArray<Object> states = new SparseArray<>(size);
            for (int i = 0; i < size; i++) {
                states.put(this.states.keyAt(i), this.states.valueAt(i));
            }
            dest.writeSparseArray(states);
        }

        public SavedState(Parcel p) {
            // This class's loader is handed to the parcel so the stored Parcelable values can be
            // created when read back.
            final ClassLoader loader = SavedState.class.getClassLoader();
            @SuppressWarnings("unchecked")
            final SparseArray<Object> states = p.readSparseArray(loader);
            // Casts each value back to Parcelable to rebuild the typed array.
            final int size = states.size();
            this.states = new SparseArray<>(size);
            for (int i = 0; i < size; i++) {
                this.states.put(states.keyAt(i), (Parcelable) states.valueAt(i));
            }
        }
    }

    public static final class OvalOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // The oval spans the view's current width and height, so a square view gets a circle.
            outline.setOval(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    public static final class RoundRectOutlineProvider extends ViewOutlineProvider {
        public final float radius;

        /**
         * @param radius corner radius in pixels.
         */
        public RoundRectOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Corners use the fixed pixel radius whatever the view's size.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
