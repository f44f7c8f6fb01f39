package contextmenu;

import android.view.View;

/**
 * A list host that handles long clicks on the child views of its rows.
 */
public interface ContextMenuOwner {

    /**
     * The boolean reports whether the long click was consumed.
     */
    boolean onChildLongClick(View child, int position);

}
