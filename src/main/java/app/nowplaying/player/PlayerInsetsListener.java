/*
 * Applies window insets to a bottom sheet whose behavior is PlayerFragment.Behavior. It stores the
 * bottom system inset as the behavior's peek offset and reapplies the fixed peek height. It then
 * lets the sheet handle the insets. If the sheet leaves them unconsumed, it hands the original
 * insets to each child itself.
 */
package app.nowplaying.player;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.dalrato.wfmu.fragment.player.PlayerFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class PlayerInsetsListener implements View.OnApplyWindowInsetsListener {

    public final int peekHeight;

    public PlayerInsetsListener(int peekHeight) {
        this.peekHeight = peekHeight;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

        final int peekHeight = this.peekHeight;

        // The cast throws ClassCastException if the sheet is given any other behavior class.
        final PlayerFragment.Behavior behavior = (PlayerFragment.Behavior) BottomSheetBehavior.from(v);

        // Bottom system window inset
        final int bottomPadding = insets.getSystemWindowInsetBottom();

        // Set before setPeekHeight, so the peek height is applied after the offset has been
        // updated.
        behavior.peekOffset = bottomPadding;

        behavior.setPeekHeight(peekHeight);

        // Let the sheet itself apply the insets
        WindowInsets result = v.onApplyWindowInsets(insets);

        if (!result.isConsumed()) {

            final ViewGroup bottomSheetGroup = (ViewGroup) v;

            // Dispatch the original insets to every child
            for (int i = 0, j = bottomSheetGroup.getChildCount(); i < j; i++) {
                // Each child receives the full, unmodified insets, not what the sheet returned.
                bottomSheetGroup.getChildAt(i).dispatchApplyWindowInsets(insets);
            }

            // Returning consumed insets stops the ViewGroup's own dispatch from sending the system
            // insets to the children a second time.
            result = result.consumeSystemWindowInsets();
        }

        return result;
    }
}
