/*
 * Abstract base that only stores the fragment for subclasses; DataSetObserver's onChanged and
 * onInvalidated stay no-ops unless a subclass overrides them.
 */
package app.carousel;

import android.database.DataSetObserver;

/**
 * Watches the home pages adapter for its fragment; the tabs and the page cache are brought in line
 * with the adapter through the runnables that take this observer.
 */
public abstract class TabLayoutObserver extends DataSetObserver {
    public final HomeFragment homeFragment;

    public TabLayoutObserver(final HomeFragment homeFragment) {this.homeFragment = homeFragment;}
}
