package app.playlist;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Consumer;

/**
 * Passes the same menu and inflater to each fragment's onCreateOptionsMenu, in the order the fragments arrive.
 */
public final class MenuCreator
        implements Consumer {

    public final Menu menu;
    public final MenuInflater menuInflater;

    @Override
    public void accept(Object item) {
        ((Fragment) item).onCreateOptionsMenu(menu, menuInflater);
    }

    public MenuCreator(final Menu menu,
                       final MenuInflater menuInflater) {
        this.menu = menu;
        this.menuInflater = menuInflater;
    }
}
