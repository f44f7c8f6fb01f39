/*
 * Holds the attribute id arrays that styled views and preferences read, one public array per
 * widget kind. Numeric entries are fixed resource ids, and R.attr entries come from the app's
 * generated R class. An id's position in its array is the index its value is read at, so
 * inserting, removing or reordering an entry shifts every later index.
 */
package app.constants;

import com.einzelcode.woofmoo.R;

public final class StyleableAttrs {

    public static final int[] ICON_ATTRS = {
        16843129
    };

    public static final int[] PREFERENCE_ATTRS = {
        16842927,
        2130968845,
        2130968846,
        2130968961,
        2130968981,
        2130969309,
        2130969433
    };

    /**
     * Shares 16842766 with LIST_ATTRS and 16843062 with TEXT_ATTRS. Each array is indexed on its
     * own, so a shared id can sit at a different index in each one.
     */
    public static final int[] BANNER_ATTRS = {
        16842766,
        16843062,
        16843063,
        16843064,
        16843068,
        16843074,
        2130968620,
        2130969032,
        2130969033,
        2130969034,
        2130969165,
        2130969183,
        2130969248,
        2130969282,
        2130969390,
        2130969391,
        2130969395,
        2130969396,
        2130969397,
        2130969398,
        2130969399,
        2130969401,
        2130969402,
        2130969429,
        2130969436,
        2130969437,
        2130969438
    };

    /**
     * All four entries resolve through R.attr. summaryFromValue sits at index 3 here but at index
     * 5 in TEXT_ATTRS.
     */
    public static final int[] SWITCH_ATTRS = {
        R.attr.inputHint,
        R.attr.inputMaxLength,
        R.attr.trimInput,
        R.attr.summaryFromValue
    };

    public static final int[] SEEKBAR_ATTRS = {
        16843033,
        16843037,
        16843041,
        R.attr.headline,
        R.attr.iconDimensionRatio,
        R.attr.iconContentDescription,
        R.attr.subhead
    };

    public static final int[] CHECKBOX_ATTRS = {
        2130969166,
        2130969284
    };

    public static final int[] TOOLBAR_ATTRS = {
        2130968955,
        2130968956,
        2130968958,
        2130968959
    };

    public static final int[] SPINNER_ATTRS = {
        2130969244
    };

    public static final int[] TEXT_ATTRS = {
        16843062,
        R.attr.pickerDescendantFocusability,
        R.attr.pickerMin,
        R.attr.suffixPlurals,
        R.attr.summaryPlurals,
        R.attr.summaryFromValue,
        R.attr.wrapSelectorWheel
    };

    /**
     * Starts with the same four ids as TOOLBAR_ATTRS, so indexes 0 to 3 line up between the two
     * arrays; the remaining eight entries take indexes 4 to 11.
     */
    public static final int[] BUTTON_ATTRS = {
        2130968955,
        2130968956,
        2130968958,
        2130968959,
        2130969032,
        2130969034,
        2130969234,
        2130969398,
        2130969399,
        2130969400,
        2130969402,
        2130969403
    };

    public static final int[] FRAME_ATTRS = {
        2130969417
    };

    /**
     * The DialControl's attributes by index; the app declares none, so every one reads as its
     * default.
     */
    public static final int[] DIAL_ATTRS = new int[27];

    /**
     * The AutoSpanSmoothScrollGridLayoutManager's attributes by index (0: minimum span count, 1:
     * span width); the app declares none, so both read as their defaults.
     */
    public static final int[] AUTO_SPAN_ATTRS = new int[2];

    public static final int[] LIST_ATTRS = {
        16842766,
        16842948,
        2130969119,
        2130969243,
        2130969253
    };

}
