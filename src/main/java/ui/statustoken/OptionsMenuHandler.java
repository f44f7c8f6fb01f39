/*
 * Contract for an object that inflates, prepares and handles an options menu, and reports whether
 * it shows one.
 */
package ui.statustoken;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public interface OptionsMenuHandler {
	void inflateMenu(final Menu menu, final MenuInflater menuInflater);

	boolean onMenuItemSelected(final MenuItem item);
	void prepareMenu(final Menu menu);

	boolean showsOptionsMenu();
}
