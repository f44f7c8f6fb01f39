/*
 * Menu subtype that redeclares setGroupDividerEnabled as an abstract method.
 */
package app.menu;

import android.view.Menu;

public interface GroupDividerMenu extends Menu {
	@Override
	void setGroupDividerEnabled(boolean enabled);
}
