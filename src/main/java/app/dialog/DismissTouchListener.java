/*
 * Click handler for the area outside the sheet that cancels a showing, cancelable dialog when
 * canceledOnTouchOutside allows it.
 */
package app.dialog;

import android.content.res.TypedArray;
import android.view.View;

public final class DismissTouchListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;

    public DismissTouchListener(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        BottomSheetDialog dialog = this.dialog;
        if (dialog.cancelable && dialog.isShowing()) {
            // On the first click with no explicit setCanceledOnTouchOutside call, the value comes
            // from the theme's windowCloseOnTouchOutside, defaulting to true. The flag then caches
            // it, so the theme is read only once.
            if (!dialog.cancelOnTouchChecked) {
                TypedArray obtainStyledAttributes = dialog.getContext().obtainStyledAttributes(new int[]{android.R.attr.windowCloseOnTouchOutside});
                try {
                    dialog.canceledOnTouchOutside = obtainStyledAttributes.getBoolean(0, true);
                } finally {
                    // Recycling in finally returns the TypedArray even if reading it throws.
                    obtainStyledAttributes.recycle();
                }
                dialog.cancelOnTouchChecked = true;
            }
            if (dialog.canceledOnTouchOutside) {
                dialog.cancel();
            }
        }
    }
}
