package app.menu;

import android.annotation.SuppressLint;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Helpers for menus built by appcompat.
 */
public final class MenuUtils {

	/**
	 * Shows the icons of the menu's overflow items. Menus not built by appcompat are left as they
	 * are.
	 */
	@SuppressLint("RestrictedApi")
	public static void setOptionalIconsVisible(Menu menu, boolean visible) {
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(visible);
		}
	}
}
