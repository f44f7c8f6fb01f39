/*
 * Creates a secondary button view for a given id, for use as a stream generator.
 */
package app.player2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.einzelcode.woofmoo.R;

import com.annimon.stream.function.IntFunction;

public final class ButtonViewFactory implements IntFunction<View> {
    public final LayoutInflater inflater;
    public final ViewGroup parent;

    public ButtonViewFactory(final LayoutInflater inflater, final ViewGroup parent) {
        this.inflater = inflater;
        this.parent = parent;
    }

    @Override
    public View apply(int id) {
        // Inflates against parent to get layout params but without attaching, so the caller must
        // add the view itself.
        final View view = inflater.inflate(R.layout.item_button_secondary, parent, false);
        if (view != null) {
            view.setId(id);
        }
        return view;
    }
}
