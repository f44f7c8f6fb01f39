/*
 * Holds a fixed, public array of five attribute resource ids.
 */
package app.attr;

public final class StyleableAttrs {
	public static final int[] attrIds = {
		 16843071
	  ,  16843072
	  ,  2130968921
	  ,  2130968922
	  ,  2130969151
	};
}
