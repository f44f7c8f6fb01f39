/*
 * Builds a TapTarget that outlines one action button on screen and picks its title and description
 * from string resources by the button's view id.
 */
package app.favorites3;

import android.content.Context;
import android.graphics.Rect;

import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;

import com.annimon.stream.function.Function;
import com.getkeepsafe.taptargetview.TapTarget;

public final class ButtonTapTargetFunction implements Function<MaterialButton, TapTarget>  {
    public final Context context;

    public ButtonTapTargetFunction(Context context) {
        this.context = context;
    }

    @Override
    public final TapTarget apply(MaterialButton button) {

        // The rectangle is in screen coordinates: the left and top come from getLocationOnScreen,
        // and the width and height are added to them. For example, a 120x48 button at (40, 300)
        // gives (40, 300, 160, 348).
        final Rect bounds = new Rect();
        final int[] location = new int[2];
        button.getLocationOnScreen(location);
        bounds.set(
                location[0],
                location[1],
                location[0] + button.getWidth(),
                location[1] + button.getHeight()
        );

        CharSequence title;
        CharSequence description;
        int gravity;
        // Only the auto_enqueue and subscribe ids are mapped; any other button throws
        // IllegalStateException.
        final int id = button.getId();
        if (id == R.id.auto_enqueue) {
            gravity = 56;
            title = context.getText(R.string.tap_target_favorite_show_auto_enqueue_button_title);
            description = context.getText(R.string.tap_target_favorite_show_auto_enqueue_button_description);
        } else if (id == R.id.subscribe) {
            gravity = 80;
            title = context.getText(R.string.tap_target_favorite_show_subscribe_button_title);
            description = context.getText(R.string.tap_target_favorite_show_subscribe_button_description);
        } else {
            throw new IllegalStateException();
        }

        final TapTarget target = TapTarget.forBounds(bounds, title, description);
        // The gravity chosen above is set after construction; the bounds go in with it.
        target.drawShadow(true);
        // The id-dependent value, 56 or 80, is passed as the target radius after the shadow is
        // enabled, and the same TapTarget instance is returned.
        target.targetRadius(gravity);
        return target;
    }
}
